/*
 * Keeps one Property and one CacheProperty per file name for the life of the process. Every caller
 * asking for the same name therefore shares one in-memory map and one lock. When
 * Configuration.isRunningInFacebookCloud is true, newly created instances use the fixed key
 * instead of the device id. The two caches are separate, so a Property and a CacheProperty with
 * the same name are different objects.
 */
package com.prilerex.hivecore

import android.content.Context
import com.prilerex.hivecore.Logger.LogType
import com.prilerex.hivecore.Logger.coreLog

object PropertyManager {
    private val propertyMap: MutableMap<String, Property> = LinkedHashMap<String, Property>()
    private val cachePropertyMap: MutableMap<String, CacheProperty> = LinkedHashMap<String, CacheProperty>()

    @Synchronized
    fun getInstance(fileName: String): Property {
        // The instance is created on the first request only. Later calls return the cached one,
        // whatever isRunningInFacebookCloud is by then.
        return propertyMap.get(fileName)
            ?: run {
                val property =
                    if (Configuration.isRunningInFacebookCloud) {
                        coreLog("PropertyManager.getInstance() isRunningInFacebookCloud true.", LogType.Debug)
                        Property(fileName, fixedKey = true)
                    } else Property(fileName)
                property
                    .apply {
                        propertyMap.put(
                            fileName,
                            this
                        )
                    }
            }
    }

    fun getInstance(context: Context, fileName: String): Property {
        // Assigned before delegating because Property's default path and device key read
        // initContext. The application context is stored rather than the passed one. This
        // assignment runs outside the lock.
        HiveCoreInitializer.initContext = context.getApplicationContext()
        return getInstance(fileName)
    }

    @Synchronized
    fun getCacheInstance(fileName: String): CacheProperty {
        return cachePropertyMap.get(fileName)
            ?: run {
                 // Same first-request creation and caching as getInstance, kept in its own map.
                 val instance = if (Configuration.isRunningInFacebookCloud) {
                    coreLog("PropertyManager.getInstance() isRunningInFacebookCloud true.", LogType.Debug)
                    CacheProperty(fileName, fixedKey = true)
                } else CacheProperty(fileName)
                instance
                    .apply {
                        cachePropertyMap.put(
                            fileName,
                            this
                        )
                    }
            }
    }
}
