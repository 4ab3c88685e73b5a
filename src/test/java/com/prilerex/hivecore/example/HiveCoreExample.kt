package com.prilerex.hivecore.example

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.putCI
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example: Robolectric is the host app, and this does App Startup's part.
 * Its name keeps it out of the test run; `mvn -q test -Dtest=HiveCoreExample` starts it.
 */
@RunWith(RobolectricTestRunner::class)
class HiveCoreExample {
    @Test
    fun start() {
        HiveCoreInitializer().create(RuntimeEnvironment.getApplication())
        println("gameLanguage = ${Configuration.gameLanguage}")
        println("analyticsId = ${Configuration.analyticsId}")
        println("common parameters = ${JSONObject().putCI().toString(2)}")
    }
}
