/*
 * Persists a string-to-string map as one AES256-encrypted file, by default under filesDir/hive.
 * The constructor reads and decrypts the file into memory. get, set and remove only touch that
 * in-memory map; nothing reaches disk until write() serializes the whole map, encrypts it and
 * hands it to FileStorage. The key comes from the device id or a constant, so a file must be read
 * back with the same id it was written with. Public methods lock on the instance.
 */
package com.prilerex.hivecore

import com.prilerex.hivecore.Crypto.CryptoType
import com.prilerex.hivecore.Crypto.decrypt
import com.prilerex.hivecore.Crypto.encrypt
import com.prilerex.hivecore.Crypto.sha256
import com.prilerex.hivecore.Logger.LogType
import com.prilerex.hivecore.Logger.coreLog
import com.prilerex.hivecore.StringUtil.toHexString
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.ObjectOutputStream

open class Property(val fileName: String, pathName: String = HiveCoreInitializer.initContext.filesDir.path + "/hive", fixedKey: Boolean = false) {
    private val parentFile = File(pathName)
    private val file = File(parentFile, fileName)
    private var map: MutableMap<String, String> = LinkedHashMap<String, String>()
    private val fixedKeyId = "FIXED_KEY_ID_PLACEHOLDER"
    /**
     * With fixedKey, or when androidId is null, the key comes from the constant fixedKeyId instead
     * of this device's id.
     */
    private val id = if (fixedKey) fixedKeyId else Platform.androidId ?: fixedKeyId
    /**
     * SHA-256 of the id gives 64 hex characters. The first 32 are taken as bytes, giving a 32-byte
     * (256-bit) key for AES256. The key is null if hashing or hex conversion yields null.
     */
    private val cryptoKey: ByteArray? = with(id.toByteArray()) {
        sha256(this)?.let {
            it.toHexString()?.substring(0,32)?.toByteArray()
        }
    }

    init {
        try {
            if (parentFile.exists().not()) parentFile.mkdirs()
            var exception: Exception? = null
            if (FileStorage.isExistFile(file)) {
                FileStorage.read(file)?.also { data ->
                    val decrypt = decrypt(CryptoType.AES256, cryptoKey, data)
                    // Only a non-empty decoded map replaces the initial one. Empty, unreadable or
                    // undecryptable content leaves the empty LinkedHashMap in place.
                    decrypt?.toMutableMap<String, String>()?.also {
                        if (it.isNotEmpty())
                            map = it.toMutableMap()
                    }
                }
            } else {
                // A missing file is created empty at once. The first run is reported through the
                // exception variable as a warning, not thrown.
                file.createNewFile()
                exception = FileNotFoundException("[${fileName}] Property File not Found.")
            }
            exception?.also { coreLog("[${fileName}] Property init failed. $it", LogType.Warning) }
        } catch (e: Exception) {
            coreLog("[${fileName}] Property init failed. $e", LogType.Warning)
        }
    }

    @Synchronized
    operator fun get(key: String): String? {
        return map[key].also { coreLog("[${fileName}] Property.get : $key, $it", LogType.Debug) }
    }

    @Synchronized
    operator fun get(key: String, defValue: String): String {
        // A missing or null value falls back to defValue. This logs twice, once inside get(key)
        // and once here.
        return (get(key) ?: defValue).also { coreLog("[${fileName}] Property.get(def) : $key, $it", LogType.Debug) }
    }

    @Synchronized
    fun keys(): Set<String> {
        // Returns a copy, so callers can iterate it without holding the lock and cannot change the
        // stored keys.
        return map.keys.toSet()
    }

    /**
     * Changes only memory; call write() to persist.
     */
    @Synchronized
    fun set(key: String, value: String) {
        map[key] = value
        coreLog("[${fileName}] Property.set : $key, $value", LogType.Debug)
    }

    @Synchronized
    fun remove(key: String) {
        map.remove(key)
        coreLog("[${fileName}] Property.remove : $key", LogType.Error)
    }

    @Synchronized
    fun write(): Boolean {
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // The entire map is serialized on every write, not just the changed entries.
            ObjectOutputStream(byteArrayOutputStream).use { objectOutputStream -> objectOutputStream.writeObject(map) }
            val encrypt = encrypt(CryptoType.AES256, cryptoKey, byteArrayOutputStream.toByteArray())
            // The return inside also exits write() with FileStorage's result. A null from encrypt
            // logs instead and falls through to return false.
            encrypt
                ?.also { write ->
                    return FileStorage.write(file, write).also { result ->
                        if (result.not()) coreLog("[${fileName}] Property.write = $result", LogType.Error)
                    }
                }
                ?: coreLog("[${fileName}] Property.write failed.", LogType.Error)
        } catch (e: Exception) {
            coreLog("[${fileName}] Property.write Exception. $e", LogType.Error)
        }

        return false
    }

    @Synchronized
    fun delete(): Boolean {
        // Clears memory as well as the file, so the instance stays usable with an empty map.
        map.clear()
        val result = FileStorage.delete(file)
        coreLog("[${fileName}] Property.delete = $result", LogType.Error)
        return result
    }
}
