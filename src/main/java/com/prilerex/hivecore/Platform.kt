/*
 * Platform exposes read-only device facts (Android ID, locale, OS level, CPU family, network
 * transport, GL info, storage and RAM) from one shared object. Most lookups use the application
 * context held by HiveCoreInitializer, so that context must be set before they are read. Country
 * and language are kept in private fields once a non-blank value is found, while GL, disk and
 * memory values are computed once on first access through lazy delegates. Errors are logged
 * through Logger and turned into null, false or "unknown" instead of being thrown.
 */
package com.prilerex.hivecore

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// 플랫폼 관련 함수
object Platform {
    // 디바이스 국가 정보 임시 저장
    private var deviceCountry: String? = null
    // 디바이스 언어 정보 임시 저장
    private var deviceLanguage: String? = null

    /**
     * Reads ANDROID_ID through the content resolver on every access, with no caching; any
     * exception is logged as a warning and null is returned.
     */
    @get:SuppressLint("HardwareIds")
    val androidId: String?
        get() {
            return try {
                Settings.Secure.getString(
                    HiveCoreInitializer.initContext.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            } catch (e: Exception) {
                Logger.coreLog("[Platform] getAndroidId() Exception : $e", Logger.LogType.Warning)
                null
            }
        }

    /**
     * Always logs and returns null without reading anything from the device.
     */
    @Deprecated("4.15.3")
    @get:SuppressLint("MissingPermission", "HardwareIds")
    val mdn: String?
        get() {
            Logger.coreLog("[Platform] getMdn() default null")
            return null
        }

    /**
     * Always logs and returns null without reading anything from the device.
     */
    @Deprecated("4.0.0")
    val macAddress: String?
        get() {
            Logger.coreLog("[Platform] getMacAddress() default null")
            return null
        }

    val country: String?
        get() {
            // Only a non-blank value is cached, so an empty country is looked up again on the next
            // call.
            if (deviceCountry.isNullOrBlank()) {
                try {
                    // Upper-casing with Locale.US keeps the result the same whatever the device
                    // locale's own casing rules are.
                    deviceCountry = Locale.getDefault().country.uppercase(Locale.US)
                    if (deviceCountry.isNullOrBlank()) {
                        Logger.coreLog("[Platform] getCountry() Error : Country is Empty")
                    }
                } catch (e: Exception) {
                    Logger.coreLog("[Platform] getCountry() Exception : $e", Logger.LogType.Warning)
                }
            }
            return deviceCountry
        }

    val language: String?
        get() {
            // Same caching rule as country; the stored value is the one after the "in" to "id"
            // rewrite, so "in" is never returned.
            if (deviceLanguage.isNullOrBlank()) {
                try {
                    deviceLanguage = Locale.getDefault().language.lowercase(Locale.US)
                    if (deviceLanguage.isNullOrBlank()) {
                        Logger.coreLog("[Platform] getLanguage() Error : Language is Empty")
                    }

                    // 인도네시아어의 구형 코드 "in"을 "id"로 변환
                    if (deviceLanguage == "in") {
                        deviceLanguage = "id"
                    }
                } catch (e: Exception) {
                    Logger.coreLog(
                        "[Platform] getLanguage() Exception : $e",
                        Logger.LogType.Warning
                    )
                }
            }
            return deviceLanguage
        }

    val osVersion: String?
        get() = Build.VERSION.RELEASE

    val osAPILevel: Int
        get() = Build.VERSION.SDK_INT

    /**
     * Matches substrings of the JVM "os.arch" property in order, so the first matching branch
     * wins.
     */
    val cpuType: String
        get() {
            val arch = System.getProperty("os.arch")
            return if (arch != null) {
                when {
                    // "armeabi-v7" is tested before "armeabi" so an ARMv7 value is not reported as
                    // plain "armeabi".
                    arch.contains("armeabi-v7") -> "armeabi-v7a"
                    arch.contains("armeabi") -> "armeabi"
                    // Any value containing "86", for example "x86_64", is reported as "x86".
                    arch.contains("86") -> "x86"
                    arch.contains("mips") -> "mips"
                    arch.contains("aarch64") || arch.contains("arm64-v8a") -> "aarch64"
                    arch.contains("armv7") -> "armv7"
                    else -> "unknown"
                }
            } else "unknown"
        }

    val platform: String
        get() = "A"

    val deviceModel: String?
        get() = Build.MODEL

    /**
     * Counts a grant held by either the calling process or this app; since an exception also gives
     * false, false means denied or not checkable.
     */
    fun isGrantedPermission(permission: String): Boolean {
        return try {
            PermissionChecker.checkCallingOrSelfPermission(
                HiveCoreInitializer.initContext,
                permission
            ) == PermissionChecker.PERMISSION_GRANTED
        } catch (e: Exception) {
            Logger.coreLog("[Platform] isGrantedPermission() Exception : $e", Logger.LogType.Warning)
            false
        }
    }

    /**
     * Returns a short transport label; a missing ACCESS_NETWORK_STATE grant or a missing
     * ConnectivityManager throws inside runCatching and ends as "unknown" after a warning log.
     */
    fun readNetworkType(context: Context = HiveCoreInitializer.initContext): String {
        // ACCESS_NETWORK_STATE 엑세스 권한이 있어야 일부 로직을 실행할 수 있다.
        val type = runCatching {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_NETWORK_STATE
                ) == PackageManager.PERMISSION_DENIED
            ) {
                throw Exception("ACCESS_NETWORK_STATE Permission denied.")
            }
            val connectivityManager = ContextCompat.getSystemService(
                context,
                ConnectivityManager::class.java
            ) ?: throw Exception("getSystemService(ConnectivityManager) failed.")

            // API 23 and up read the active network's capabilities; older levels fall back to
            // activeNetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // No active network gives "notConnected", while an active network without
                // capabilities gives "unknown".
                val network = connectivityManager.activeNetwork ?: return@runCatching "notConnected"
                val nc = connectivityManager.getNetworkCapabilities(network)
                    ?: return@runCatching "unknown"
                // Transports are tested in this order, so a network with several gets the first
                // match: a VPN running over Wi-Fi reports "vpn", not "wifi".
                when {
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> "usb"
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    else -> "other"
                }
            } else {
                val info = connectivityManager.activeNetworkInfo ?: return@runCatching "notConnected"
                // Every mobile subtype listed (MMS, SUPL, DUN, HIPRI) collapses into "cellular".
                when (info.type) {
                    ConnectivityManager.TYPE_MOBILE,
                    ConnectivityManager.TYPE_MOBILE_MMS,
                    ConnectivityManager.TYPE_MOBILE_SUPL,
                    ConnectivityManager.TYPE_MOBILE_DUN,
                    ConnectivityManager.TYPE_MOBILE_HIPRI -> "cellular"
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_BLUETOOTH -> "bluetooth"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    ConnectivityManager.TYPE_VPN -> "vpn"
                    else -> "other"
                }
            }
        }.onFailure {
            Logger.coreLog("[Platform] readNetworkType failed. $it", Logger.LogType.Warning)
        }.getOrDefault("unknown")

        // Logged on success and failure alike, after the default has been applied.
        Logger.coreLog("[Platform] readNetworkType: $type")
        return type
    }

    // GL 렌더러 문자열 뒤에 GL ES 버전을 붙여 반환함. 렌더러 조회는 메인 스레드에서 실행됨.
    @get:WorkerThread
    val deviceGlVersion: String by lazy {
        // runBlocking holds the calling thread while the renderer is read on the main dispatcher,
        // which is why the getter is marked WorkerThread; on the main thread it would wait on
        // itself.
        runBlocking {
            val glVersion = ContextCompat.getSystemService(
                HiveCoreInitializer.initContext,
                ActivityManager::class.java
            )
                ?.deviceConfigurationInfo
                ?.glEsVersion
            // A null renderer becomes "", and renderer and GL ES version are joined with no
            // separator.
            val glRenderer = withContext(Dispatchers.Main) {
                GLES20.glGetString(GLES20.GL_RENDERER) ?: ""
            }
            "$glRenderer$glVersion"
        }
    }

    // 디바이스 용량을 반환함.
    val deviceDiskSpace: Float by lazy {
        // Adds the total, not free, size of the data and system partitions, each as block size
        // times block count.
        val statInternal = StatFs(Environment.getDataDirectory().path)
        val diskInternal = statInternal.blockSizeLong * statInternal.blockCountLong
        val statSystem = StatFs(Environment.getRootDirectory().path)
        val diskSystem = statSystem.blockSizeLong * statSystem.blockCountLong
        // Divides by 10^9 for decimal gigabytes, then rounds to two decimals: 123,456,789,012
        // bytes gives 123.456789012, times 100 is 12345.68, rounded 12346, so 123.46.
        val totalDiskSpace = ((diskInternal + diskSystem).toDouble() / 1000000000)
        ((totalDiskSpace * 100).roundToInt() / 100.0).toFloat()
    }

    // 디바이스 램 용량을 반환함.
    val deviceMemorySize: Float by lazy {
        // getMemoryInfo fills memInfo in place; only its totalMem is used.
        val memInfo = ActivityManager.MemoryInfo()
        val activityManager = HiveCoreInitializer.initContext.getSystemService(
            Context.ACTIVITY_SERVICE
        ) as ActivityManager
        activityManager.getMemoryInfo(memInfo)
        // Same decimal-gigabyte and two-decimal rounding as disk space: 3,712,000,000 bytes gives
        // 3.712, times 100 is 371.2, rounded 371, so 3.71.
        val totalMemGB = (memInfo.totalMem.toDouble() / 1000000000)
        ((totalMemGB * 100).roundToInt() / 100.0).toFloat()
    }
}
