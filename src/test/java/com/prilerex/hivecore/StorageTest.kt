/*
 * Tests Property persistence through PropertyManager. Each name has one shared instance, even when
 * many threads ask for it first. Written values do not appear as plain text in the file, and a new
 * Property reads them back. A missing or unreadable file gives an empty property. Other tests
 * check that cache instances live under cacheDir and that FileStorage writes, reads and deletes
 * plain files.
 */
package com.prilerex.hivecore

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val application = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        HiveCoreInitializer().create(application)
    }

    @Test
    fun propertyWrittenByOneInstanceIsReadByAnother() {
        val property = PropertyManager.getInstance("storage.dat")
        assertSame(property, PropertyManager.getInstance("storage.dat"))
        property.set("user", "plain-secret-value")
        property.set("gone", "x")
        property.remove("gone")
        assertTrue(property.write())

        val file = File(application.filesDir, "hive/storage.dat")
        // ISO_8859_1 maps every byte to one character, so the search covers the raw file bytes.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("plain-secret-value"))
        val reread = Property("storage.dat")
        assertEquals("plain-secret-value", reread["user"])
        assertEquals(setOf("user"), reread.keys())
        // The two-argument get returns the fallback for the removed key.
        assertEquals("fallback", reread["gone", "fallback"])

        // delete empties the keys and removes the file.
        assertTrue(reread.delete())
        assertTrue(reread.keys().isEmpty())
        assertFalse(file.exists())
    }

    @Test
    fun missingOrUnreadableFilesStartEmpty() {
        val missing = PropertyManager.getInstance(application, "missing.dat")
        assertTrue(missing.keys().isEmpty())
        // Asking for a missing name creates its file at once.
        assertTrue(File(application.filesDir, "hive/missing.dat").exists())

        File(application.filesDir, "hive/junk.dat").writeText("not encrypted")
        // Content that cannot be read gives an empty property instead of an exception.
        assertTrue(Property("junk.dat").keys().isEmpty())
    }

    @Test
    fun firstRequestsFromManyThreadsShareOneInstance() {
        val start = CountDownLatch(1)
        val callers = Executors.newFixedThreadPool(8)
        // 16 tasks on 8 threads wait on one latch, so their first requests overlap. Even indexes
        // ask for the file instance, odd ones for the cache instance.
        val found = (0 until 16).map { i ->
            callers.submit(Callable<Property> {
                start.await()
                if (i % 2 == 0) PropertyManager.getInstance("race.dat") else PropertyManager.getCacheInstance("race.dat")
            })
        }
        start.countDown()
        callers.shutdown()
        // Splitting by type must leave exactly one distinct instance in each group.
        val (files, caches) = found.map { it.get(10, TimeUnit.SECONDS) }.partition { it !is CacheProperty }
        assertEquals(1, files.distinct().size)
        assertEquals(1, caches.distinct().size)
    }

    @Test
    fun cacheInstanceWritesUnderCacheDir() {
        PropertyManager.getCacheInstance("cached.dat").apply { set("k", "v"); write() }
        assertTrue(File(application.cacheDir, "hive/cached.dat").length() > 0)
        assertEquals("v", CacheProperty("cached.dat")["k"])
    }

    @Test
    fun fileStorageWritesReadsAndDeletes() {
        val file = File(application.filesDir, "plain.bin")
        // For a missing file, isExistFile is false, read gives null and delete gives false.
        assertFalse(FileStorage.isExistFile(file))
        assertNull(FileStorage.read(file))
        assertFalse(FileStorage.delete(file))

        assertTrue(FileStorage.write(file, byteArrayOf(1, 2, 3)))
        assertTrue(FileStorage.isExistFile(file))
        assertArrayEquals(byteArrayOf(1, 2, 3), FileStorage.read(file))
        assertTrue(FileStorage.delete(file))
        assertFalse(FileStorage.isExistFile(file))

        // A directory is not reported as an existing file, and writing to it returns false.
        assertFalse(FileStorage.isExistFile(application.filesDir))
        assertFalse(FileStorage.write(application.filesDir, byteArrayOf(1)))
    }
}
