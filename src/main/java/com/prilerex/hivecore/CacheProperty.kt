/*
 * Stores a Property under the app cache directory's "hive" folder, so
 * HiveCoreInitializer.initContext must be set before construction.
 */
package com.prilerex.hivecore

class CacheProperty(fileName: String, fixedKey: Boolean = false)
    :Property(fileName = fileName, pathName = HiveCoreInitializer.initContext.cacheDir.path + "/hive", fixedKey = fixedKey)
