/*
 * Reads facts about the running app from Android's PackageManager and resources, through the
 * context held in HiveCoreInitializer.initContext. Each member queries again on every access;
 * nothing is cached. On Android 13 (TIRAMISU) and above the flags-object overloads are called, and
 * below that the int-flag overloads. Most failures are logged as warnings and turned into null or
 * -1 rather than thrown, so callers must handle those values.
 */
package com.prilerex.hivecore

import android.content.pm.PackageManager
import android.os.Build
import com.prilerex.hivecore.Logger.LogType
import com.prilerex.hivecore.Logger.coreLog

/**
 * Application Product
 */
object Product {
    /**
     * Returns the package name from the ApplicationInfo looked up for the context's own package.
     * Any exception during the lookup yields null.
     */
    val appIdentifier: String?
        get() {
            return try {
                val info =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        HiveCoreInitializer.initContext.packageManager.getApplicationInfo(
                            HiveCoreInitializer.initContext.packageName,
                            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                        )
                    } else {
                        HiveCoreInitializer.initContext.packageManager.getApplicationInfo(
                            HiveCoreInitializer.initContext.packageName, PackageManager.GET_META_DATA
                        )
                    }
                info.packageName
            } catch (e: Exception) {
                coreLog("[Product] getAppIdentifier() e: ${e.message}", LogType.Warning)
                null
            }
        }

    /**
     * A labelRes of 0 means the manifest label is not a string resource, so "" is returned instead
     * of calling getString(0), which would throw. This getter has no try/catch, unlike the others.
     */
    val applicationName: String
        get() {
            val labelRes = HiveCoreInitializer.initContext.applicationInfo.labelRes
            return if (labelRes == 0) "" else HiveCoreInitializer.initContext.getString(
                labelRes
            )
        }

    /**
     * versionName is the manifest's version string. It is null when the manifest sets none, as
     * well as on any exception.
     */
    val buildVersion: String?
        get() {
            return try {
                val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    HiveCoreInitializer.initContext.packageManager.getPackageInfo(
                        HiveCoreInitializer.initContext.packageName, PackageManager.PackageInfoFlags.of(
                            0
                        )
                    )
                } else {
                    HiveCoreInitializer.initContext.packageManager.getPackageInfo(
                        HiveCoreInitializer.initContext.packageName,
                        0
                    )
                }
                pi.versionName
            } catch (e: Exception) {
                coreLog("[Product] getBuildVersion() e: ${e.message}", LogType.Warning)
                null
            }
        }

    val appVersionCode: Long
        get() {
            return try {
                val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    HiveCoreInitializer.initContext.packageManager.getPackageInfo(
                        HiveCoreInitializer.initContext.packageName, PackageManager.PackageInfoFlags.of(
                            0
                        )
                    )
                } else {
                    HiveCoreInitializer.initContext.packageManager.getPackageInfo(
                        HiveCoreInitializer.initContext.packageName,
                        0
                    )
                }
                // From API 28 (P), longVersionCode is used, which also carries versionCodeMajor in
                // its upper 32 bits. Older releases widen the int versionCode, so a versionCode of
                // 42 returns 42L.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
            } catch (e: Exception) {
                // -1L is the failure value, so callers must not treat it as a real version.
                coreLog("[Product] getAppVersionCode() e: ${e.message}", LogType.Warning)
                -1L
            }
        }

    /**
     * Looks up a String entry in the manifest's meta-data Bundle. Bundle.getString gives null for
     * a missing key or a non-String value. If the app declares no meta-data, metaData is null, and
     * the resulting exception is caught, so null is returned.
     */
    fun getValue(name: String): String? {
        return try {
            val ai = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                HiveCoreInitializer.initContext.packageManager.getApplicationInfo(
                    HiveCoreInitializer.initContext.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                HiveCoreInitializer.initContext.packageManager.getApplicationInfo(
                    HiveCoreInitializer.initContext.packageName, PackageManager.GET_META_DATA
                )
            }
            ai.metaData.getString(name)
        } catch (e: Exception) {
            coreLog("[Product] getValue(name: $name) e: ${e.message}", LogType.Warning)
            null
        }
    }
}
