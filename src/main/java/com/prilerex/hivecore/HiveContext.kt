/*
 * Holds the context that resources are read through, and replaces it with wrappers whose
 * configuration carries a chosen locale or orientation. Until a context is set, reads fall back to
 * the application context stored by HiveCoreInitializer, and the first set also fills that context
 * if startup has not run yet. Each update changes the current context's Resources in place through
 * updateConfiguration, then stores and returns a new wrapper around that context.
 */
package com.prilerex.hivecore

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

object HiveContext {
    private var resourceContextField: Context? = null

    /**
     * If neither a value has been set nor the initializer has run, reading this throws
     * UninitializedPropertyAccessException from the lateinit initContext.
     */
    var resourceContext: Context
        get() = resourceContextField ?: HiveCoreInitializer.initContext
        set(value) {
            resourceContextField = value
            if (!HiveCoreInitializer.isInitContextInitialized()) {
                HiveCoreInitializer.initContext = value.applicationContext
            }
        }

    fun updateLocale(language: String): Context {
        // An empty language leaves the context unchanged, so the current context is returned as it
        // was.
        if (language.isEmpty())
            Logger.coreLog("language is empty")
        else
            resourceContext = wrap(resourceContext, language)
        return resourceContext
    }

    fun updateOrientation(orientation: Int): Context {
        resourceContext = wrap(resourceContext, orientation)
        return resourceContext
    }

    fun wrap(context: Context, locale: Locale): ContextWrapper {
        val configuration = Configuration(context.resources.configuration)
        // Only the primary locale is compared. The configuration is still pushed to the resources
        // even when the locale already matches.
        if (getSystemLocale(configuration) != locale) {
            setSystemLocale(configuration, locale)
        }
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return ContextWrapper(context)
    }

    fun wrap(context: Context, language: String): ContextWrapper {
        // Only the exact tags "zh-hans" and "zh-hant" map to Chinese script locales. Anything
        // else, for example "en", is used as a bare language code, so "zh-Hans" becomes
        // Locale("zh-hans").
        return when (language) {
            "zh-hans" -> wrap(context, Locale.SIMPLIFIED_CHINESE)
            "zh-hant" -> wrap(context, Locale.TRADITIONAL_CHINESE)
            else -> wrap(context, Locale(language))
        }
    }

    fun wrap(context: Context, orientation: Int): ContextWrapper {
        val configuration = Configuration(context.resources.configuration)
        configuration.orientation = orientation
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return ContextWrapper(context)
    }

    fun getSystemLocale(): Locale {
        val configuration = resourceContext.resources.configuration
        return getSystemLocale(configuration)
    }

    private fun getSystemLocale(config: Configuration): Locale {
        // From API 24, locales form a list and index 0 is the primary one. Older versions have
        // only the single locale field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.locales[0]
        } else {
            @Suppress("DEPRECATION")
            config.locale
        }
    }

    private fun setSystemLocale(config: Configuration, locale: Locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale)
        } else {
            @Suppress("DEPRECATION")
            config.locale = locale
        }
    }
}
