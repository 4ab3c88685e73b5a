/*
 * Checks that Platform reads locale, API level, network type and permissions, and that the GL
 * version can be read from a worker thread. Disk and memory sizes are checked against Robolectric
 * shadow values, and Product's fields against the package info and metadata. Further tests cover
 * the HiveContext locale and orientation contexts and the exact-match getEnum lookups that fall
 * back to a default.
 */
package com.prilerex.hivecore

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration as AndroidConfiguration
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import com.prilerex.hivecore.configuration.HiveLanguage
import com.prilerex.hivecore.configuration.HiveOrientation
import com.prilerex.hivecore.configuration.HiveTheme
import com.prilerex.hivecore.configuration.HiveZoneType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.util.Locale
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    private val application = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        HiveCoreInitializer().create(application)
    }

    @Test
    fun deviceInfo() {
        // Country and language follow the default Locale.
        assertEquals(Locale.getDefault().country, Platform.country)
        assertEquals(Locale.getDefault().language, Platform.language)
        assertEquals(35, Platform.osAPILevel)
        assertEquals("A", Platform.platform)

        // Without ACCESS_NETWORK_STATE the type is "unknown"; granting it yields a real type, and
        // isGrantedPermission follows the change.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertEquals("unknown", Platform.readNetworkType())
        assertFalse(Platform.isGrantedPermission(Manifest.permission.ACCESS_NETWORK_STATE))
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertNotEquals("unknown", Platform.readNetworkType())
        assertTrue(Platform.isGrantedPermission(Manifest.permission.ACCESS_NETWORK_STATE))
    }

    @Test
    fun glVersionIsReadFromAWorkerThread() {
        // The worker reads the value while this thread keeps idling the main looper, so anything
        // the getter posts to the main thread can run.
        val result = Executors.newSingleThreadExecutor().submit<String> { Platform.deviceGlVersion }
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val glEsVersion = (application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .deviceConfigurationInfo.glEsVersion
        // The result must end with the GL ES version that ActivityManager reports.
        assertTrue(result.get().endsWith(glEsVersion))
    }

    @Test
    fun diskAndMemorySizesAreDecimalGigabytes() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 0, 0)
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1_000_000, 0, 0)
        // The data and root directories are added: 12,288,000,000 bytes / 10^9 = 12.288, rounded
        // to 12.29.
        assertEquals(12.29f, Platform.deviceDiskSpace) // 3,000,000 blocks of 4096 bytes

        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3_758_096_384 })
        // 3,758,096,384 bytes / 10^9 = 3.758, rounded to 3.76. Binary units would give exactly
        // 3.5.
        assertEquals(3.76f, Platform.deviceMemorySize)
    }

    @Test
    fun productInfoComesFromThePackage() {
        // Edits the package info Robolectric holds in place, so Product reads these values.
        val packageInfo = shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName)
        packageInfo.versionName = "1.2.3"
        packageInfo.longVersionCode = 42
        packageInfo.applicationInfo!!.metaData = Bundle().apply { putString("hive.app.key", "value") }

        assertEquals(application.packageName, Product.appIdentifier)
        assertEquals("1.2.3", Product.buildVersion)
        assertEquals(42L, Product.appVersionCode)
        assertEquals("value", Product.getValue("hive.app.key"))
        assertNull(Product.getValue("hive.missing"))
    }

    @Test
    fun resourceContextFollowsLocaleAndOrientation() {
        // The returned context uses Traditional Chinese, and the system locale follows it.
        val localized = HiveContext.updateLocale("zh-hant")
        assertEquals(Locale.TRADITIONAL_CHINESE, localized.resources.configuration.locales[0])
        assertEquals(Locale.TRADITIONAL_CHINESE, HiveContext.getSystemLocale())
        // An empty tag changes nothing and returns a context equal to the previous one.
        assertEquals(localized, HiveContext.updateLocale(""))
        assertEquals(Locale("ko"), HiveContext.updateLocale("ko").resources.configuration.locales[0])

        val turned = HiveContext.updateOrientation(AndroidConfiguration.ORIENTATION_LANDSCAPE)
        assertEquals(AndroidConfiguration.ORIENTATION_LANDSCAPE, turned.resources.configuration.orientation)
    }

    @Test
    fun settingEnumsFallBackToTheirDefaults() {
        // getEnum matches exact case only. "ZH-HANT", "sideways", "hivedark" and "Sandbox" fall
        // back to LanguageEN, UNDEFINED, HiveLight and REAL.
        assertEquals(HiveLanguage.LanguageZHT, HiveLanguage.getEnum("zh-hant"))
        assertEquals(HiveLanguage.LanguageEN, HiveLanguage.getEnum("ZH-HANT"))
        assertEquals(HiveOrientation.LANDSCAPE, HiveOrientation.getEnum("landscape"))
        assertEquals(HiveOrientation.UNDEFINED, HiveOrientation.getEnum("sideways"))
        assertEquals(HiveTheme.HiveDark, HiveTheme.getEnum("hiveDark"))
        assertEquals(HiveTheme.HiveLight, HiveTheme.getEnum("hivedark"))
        assertEquals("hivedark", HiveTheme.HiveDark.getLowerCaseValue())
        assertEquals(HiveZoneType.SANDBOX, HiveZoneType.getEnum("sandbox"))
        assertEquals(HiveZoneType.REAL, HiveZoneType.getEnum("Sandbox"))
    }
}
