/*
 * Checks that create stores the given application as both HiveCoreInitializer.initContext and
 * HiveContext.resourceContext. It also checks that a Property written through PropertyManager
 * lands in filesDir/hive, where a new Property of the same name reads it back.
 */
package com.prilerex.hivecore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun createKeepsApplicationContextForStoredFiles() {
        val application = RuntimeEnvironment.getApplication()
        HiveCoreInitializer().create(application)
        assertSame(application, HiveCoreInitializer.initContext)
        assertSame(application, HiveContext.resourceContext)

        // write() puts the value on disk; the new Property below sees it only through the file.
        PropertyManager.getInstance("start.dat").apply { set("k", "v"); write() }
        assertEquals("v", Property("start.dat")["k"])
        assert(File(application.filesDir, "hive/start.dat").length() > 0)
    }
}
