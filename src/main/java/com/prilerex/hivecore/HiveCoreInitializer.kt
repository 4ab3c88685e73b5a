/*
 * Runs through androidx.startup and stores the application context in initContext, which
 * HiveContext uses as its fallback. It depends on no other initializer and returns itself as the
 * created value.
 */
package com.prilerex.hivecore

import android.annotation.SuppressLint
import android.content.Context
import androidx.startup.Initializer

class HiveCoreInitializer : Initializer<HiveCoreInitializer> {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var initContext: Context

        fun isInitContextInitialized(): Boolean {
            return ::initContext.isInitialized
        }
    }

    override fun create(context: Context): HiveCoreInitializer {
        initContext = context.applicationContext
        Logger.coreLog("HiveCoreInitializer created.")
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf()
    }
}
