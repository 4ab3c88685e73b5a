/*
 * Wraps whole-file reads, writes, deletes and existence checks behind one lock. Every method is
 * @Synchronized on the FileStorage object, so calls made through it never overlap. Exceptions are
 * caught and reported as false or null, with a log entry, instead of being thrown.
 */
package com.prilerex.hivecore

import java.io.File

object FileStorage {
    @Synchronized
    fun isExistFile(targetFile: File): Boolean {
        return try {
            // A directory at the path counts as absent.
            targetFile.run { exists() && !isDirectory }
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    fun read(sourceFile: File): ByteArray? {
        return try {
            sourceFile.readBytes()
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            null
        }
    }

    @Synchronized
    fun write(
        targetFile: File,
        contents: ByteArray
    ): Boolean {
        return try {
            // Replaces any existing content and creates the file if it is missing. A missing
            // parent directory throws, which here becomes false.
            targetFile.writeBytes(contents)
            true
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            false
        }
    }

    @Synchronized
    fun delete(targetFile: File): Boolean {
        return try {
            targetFile.delete()
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            false
        }
    }
}
