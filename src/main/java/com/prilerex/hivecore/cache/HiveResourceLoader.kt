/*
 * Caches downloaded resources in a 20-entry in-memory LRU and in a size-capped directory on disk,
 * both keyed by the SHA-256 hex of the URL, and queues cache misses for a pool of
 * HiveResourceWorker instances. Public load calls return at once and do their work on a fixed
 * thread pool, adding a HiveResourceRequestData to the head or tail of a shared deque. Except on
 * the cache-only path, they then call doWork, which calls work on every worker. Reads check memory
 * and then disk, copying disk hits into memory, and writes go to both. Per-key read counts decide
 * which files disk eviction removes first.
 */
package com.prilerex.hivecore.cache

import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.Logger
import java.io.File
import java.security.MessageDigest
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object HiveResourceLoader {

    /**
     * Both the thread pool size and the number of workers follow this processor count.
     */
    private val AVAILABLE_THREAD_COUNT = Runtime.getRuntime().availableProcessors()

    private val dispatcher = Executors.newFixedThreadPool(AVAILABLE_THREAD_COUNT).asCoroutineDispatcher()

    private const val MEMORY_CACHE_MAX_NUMBER = 20
    /**
     * LruCache without a sizeOf override counts entries, so this holds 20 arrays whatever their
     * byte size.
     */
    private val memoryCache = HiveLruCache(MEMORY_CACHE_MAX_NUMBER)

    // 디스크 캐시 용량 설정 128MB (Byte)
    private const val DISK_CACHE_MAX_SIZE: Long = 134217728
    /**
     * Built once, when the object is first initialized.
     */
    private val DISK_CACHE_PATH = (if (HiveCoreInitializer.isInitContextInitialized()) HiveCoreInitializer.initContext.cacheDir.path else "") + "/hiveresourceloader"
    private val diskCacheDir = File(DISK_CACHE_PATH)
    /**
     * Keys are file names (URL hashes), and values are read counts that diskCacheRecycle sorts on.
     */
    internal val diskCacheAccessCount = ConcurrentHashMap<String, Int>()
    /**
     * Running estimate in bytes, changed by writeDiskCache and diskCacheRecycle and replaced by a
     * full rescan after each recycle.
     */
    private var diskCacheSize: Long = 0

    private val workers = Array(AVAILABLE_THREAD_COUNT) { HiveResourceWorker(this, dispatcher) }

    /**
     * Typed as Queue but built as a deque, so Offer.First requests can go to the head.
     */
    internal val taskQueue: Queue<HiveResourceRequestData> by lazy { ConcurrentLinkedDeque() }

    /**
     * Number of delayed calls still waiting; isDelayed is true while any remain.
     */
    internal val delayCount = AtomicInteger()
    internal val isDelayed: Boolean
        get() = delayCount.get() > 0

    init {
        Logger.d(
            """
            
            [HiveResourceLoader] Created.
            Available Thread Count: $AVAILABLE_THREAD_COUNT
            / Memory Cache Available Number: $MEMORY_CACHE_MAX_NUMBER
            
        """.trimIndent()
        )

        // When the directory already exists, the scan also seeds zero read counts for files left
        // from earlier runs. A failure is only logged, and the loader is still created.
        try {
            if (diskCacheDir.exists()) {
                diskCacheSize = diskCacheSize(diskCacheDir)
            } else {
                diskCacheDir.mkdirs()
            }
            Logger.d("[HiveResourceLoader] Make disk cache dir success: $DISK_CACHE_PATH")
        } catch (e: Exception) {
            Logger.e("[HiveResourceLoader] Make disk cache dir failed: $e")
        }
    }

    /**
     * Returns cached bytes synchronously, or null on a miss. A miss is queued as OfferOnly with no
     * listener and no doWork, so it waits until a later call runs the workers.
     */
    fun loadResourceImmediately(url: String): ByteArray? {
        val resource = readCache(url)

        // cache miss and load
        if (resource == null) {
            offerTaskQueue(Offer.OfferOnly, url)
        }

        return resource
    }

    /**
     * Puts the request at the head of the queue, ahead of earlier loadResource requests, then runs
     * the workers.
     */
    fun loadResourceFirst(
        url: String,
        listener: HiveResourceLoadingListener?,
        handler: Handler = Handler(Looper.getMainLooper())
    ) {
        offerTaskQueue(Offer.First, url, listener, handler)
    }

    fun loadResource(url: String, listener: HiveResourceLoadingListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        offerTaskQueue(url = url, listener = listener, handler = handler)
    }

    /**
     * Calls stack: with 10000 ms delays started at 0 s and 5 s, the count goes 1, 2, then back to
     * 1 at 10 s with no doWork, and to 0 at 15 s, when doWork runs.
     */
    fun delayed(delayMillis: Long = Configuration.connectTimeoutSeconds * 1000L) {
        Logger.d("[HiveResourceLoader] delayed. ($delayMillis millis) / Count: ${delayCount.incrementAndGet()}")
        CoroutineScope(dispatcher).launch {
            delay(delayMillis)
            Logger.d("[HiveResourceLoader] delay end. / Count: ${delayCount.decrementAndGet()}")
            if (delayCount.get() <= 0)
                doWork()
        }
    }

    /**
     * Each call launches its own coroutine on a multi-threaded pool, so requests made back to back
     * may reach the queue in either order.
     */
    private fun offerTaskQueue(
        offer: Offer = Offer.OfferWork,
        url: String,
        listener: HiveResourceLoadingListener? = null,
        handler: Handler = Handler(Looper.getMainLooper())
    ) {
        CoroutineScope(dispatcher).launch {
            if (url.isBlank()) {
                // A blank URL gets its failure callback on the given handler and is never queued.
                handler.post {
                    listener?.onLoadingFailed(url, "loadImage url is empty")
                    Logger.w("[HiveResourceLoader] loadImage url is empty")
                }

            } else {
                if (offer == Offer.First) {
                    if (taskQueue is ConcurrentLinkedDeque<*>) {
                        Logger.d("[HiveResourceLoader] loadImage first: $url")
                        (taskQueue as ConcurrentLinkedDeque<HiveResourceRequestData>).offerFirst(
                            HiveResourceRequestData(
                                handler,
                                url,
                                listener
                            )
                        )
                    } else {
                        Logger.d("[HiveResourceLoader] loadImage: $url")
                        taskQueue.offer(HiveResourceRequestData(handler, url, listener))
                    }
                    doWork()

                } else if (offer == Offer.OfferWork) {
                    Logger.d("[HiveResourceLoader] loadImage: $url")
                    // OfferWork goes to the tail and runs the workers, while OfferOnly below only
                    // adds to the tail.
                    offerTaskQueue(HiveResourceRequestData(handler, url, listener))
                    doWork()
                } else {
                    Logger.d("[HiveResourceLoader] loadImage OfferOnly: $url")
                    offerTaskQueue(HiveResourceRequestData(handler, url, listener))
                }
            }
        }
    }

    internal fun offerTaskQueue(requestData: HiveResourceRequestData) {
        taskQueue.offer(requestData)
    }

    /**
     * Both peek and poll are non-blocking and give null when the queue is empty.
     */
    internal fun peekTaskQueue(): HiveResourceRequestData? = taskQueue.peek()

    internal fun pollTaskQueue(): HiveResourceRequestData? = taskQueue.poll()

    /**
     * Synchronous lookup that returns null for a blank URL, a failed hash or a miss in both
     * caches.
     */
    internal fun readCache(url: String): ByteArray? {
        if (url.isBlank()) return null

        val hashUrl = makeToSHA256(url)

        if (hashUrl.isNullOrBlank()) {
            Logger.w("[HiveResourceLoader] readDiskCache invaild hash string: $hashUrl")
            return null
        }

        CoroutineScope(dispatcher).launch {
            // Every read counts, hit or miss, keyed by the hash; diskCacheRecycle deletes the
            // lowest counts first. The update runs on the dispatcher, so the count may lag the
            // read; the lock keeps increments from several pool threads from being lost.
            synchronized(diskCacheAccessCount) {
                diskCacheAccessCount[hashUrl] = diskCacheAccessCount[hashUrl]?.plus(1) ?: 1
            }
        }

        val memoryCacheData = readMemoryCache(hashUrl)
        // A memory hit returns early, so the disk is touched only on a memory miss.
        memoryCacheData?.let { return it }

        return readDiskCache(hashUrl, url)
    }

    private fun readMemoryCache(hashUrl: String): ByteArray? {
        return memoryCache.get(hashUrl)
    }

    private fun readDiskCache(hashUrl: String, url: String): ByteArray? {
        // The file name is the hash, so each URL maps to exactly one file in the cache directory.
        val cacheFile = File("$DISK_CACHE_PATH/$hashUrl")
        if (!cacheFile.exists()) {
            Logger.d("[HiveResourceLoader] not found disk cache file (not exception) : $url")
            return null
        } else {
            try {
                val data = cacheFile.readBytes()
                // Copies a disk hit into memory so the next read of the same URL skips the file.
                writeMemoryCache(hashUrl, data)
                return data
            } catch (e: Exception) {
                Logger.w("[HiveResourceLoader] read file failed: $e")
                return null

            }
        }
    }

    /**
     * Hashes and writes asynchronously, and quietly ignores a blank URL or null data.
     */
    internal fun writeCache(url: String, data: ByteArray?) {
        CoroutineScope(dispatcher).launch {

            if (url.isNotBlank() && data != null) {
                val hashUrl = makeToSHA256(url)

                if (hashUrl.isNullOrBlank()) {
                    Logger.w("[HiveResourceLoader] writeDiskCache invaild hash string: $hashUrl")
                } else {
                    writeMemoryCache(hashUrl, data)
                    writeDiskCache(url, hashUrl, data)
                }
            }
        }
    }

    internal fun writeMemoryCache(hashUrl: String, data: ByteArray) {
        memoryCache.put(hashUrl, data)
    }

    /**
     * Locking on the object serializes file writes, diskCacheSize updates and recycling.
     */
    @Synchronized
    internal fun writeDiskCache(url: String, hashUrl: String, data: ByteArray) {
        val cacheFile = File("$DISK_CACHE_PATH/$hashUrl")
        try {
            cacheFile.parentFile?.let {
                if (!it.exists()) it.mkdirs()
            }
            // If the file can't be created, the write stops here before the size check and memory
            // is left as writeCache set it.
            if (!cacheFile.exists()) cacheFile.createNewFile()
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] create file failed: $e")
            return
        }

        // The limit is checked before this write is counted, so the total can pass 134217728 by up
        // to one file before the next write recycles.
        if (diskCacheSize > DISK_CACHE_MAX_SIZE) {
            diskCacheRecycle()
        }

        try {
            cacheFile.writeBytes(data)
            // Adds the full length even when an existing file is rewritten, which is why the total
            // is only an estimate until the rescan.
            diskCacheSize += data.size
            Logger.d("[HiveResourceLoader] write file cached: $url")

        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] write file failed: $e")
        }
    }

    /**
     * Calls work on every worker in array order, on the calling thread.
     */
    internal fun doWork() {
        workers.forEach { it.work() }
    }

    /**
     * SHA-256 gives 32 bytes, which become 64 lowercase hex characters. Each byte gets two digits,
     * so the byte -1 prints as "ff". An exception gives null.
     */
    internal fun makeToSHA256(str: String): String? {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(str.toByteArray())

            var hex = ""
            val byteData = md.digest()
            for (i in byteData) {
                hex += String.format("%02x", i)
            }

            hex
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] makeToSHA256()\n" + "e: " + e.message)
            null
        }
    }

    /**
     * Sums file lengths recursively through subdirectories and gives any file without a read count
     * a count of zero. A listing error is logged, and the partial sum is returned.
     */
    private fun diskCacheSize(fileDir: File): Long {
        var size: Long = 0
        if (fileDir.isDirectory) {
            try {
                val cacheFiles = fileDir.listFiles()
                cacheFiles?.let {
                    it.forEach { cacheFile ->
                        size += if (cacheFile.isDirectory) {
                            diskCacheSize(cacheFile)
                        } else {
                            if (!diskCacheAccessCount.containsKey(cacheFile.name)) {
                                diskCacheAccessCount[cacheFile.name] = 0
                            }
                            cacheFile.length()
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e("[HiveResourceLoader] Disk cache size error: $e")
            }
        }
        Logger.d("[HiveResourceLoader] Disk cache size: $size (${size / 1024 / 1024} MB)")
        return size
    }

    private fun diskCacheRecycle() {
        Logger.d("[HiveResourceLoader] Disk cache size overflow. Now delete cache files.")

        // Ascending by read count, so files never read (count 0) are deleted first. toMap keeps
        // this order.
        val sortedMap = diskCacheAccessCount.toList().sortedBy { it.second }.toMap()

        // Delete least-accessed files first until the size drops below 60% of the limit
        run quit@{
            sortedMap.forEach { (hashUrl, _) ->
                try {
                    val cacheFile = File("$DISK_CACHE_PATH/$hashUrl")
                    if (cacheFile.exists()) {
                        val recycleSize = cacheFile.length()
                        cacheFile.delete()
                        // The count is reset rather than removed, so the key stays in the map.
                        diskCacheAccessCount[hashUrl] = 0
                        diskCacheSize -= recycleSize

                        Logger.d("[HiveResourceLoader] Disk cache recycling. : $recycleSize")
                    }

                    // Stops once the estimate falls below 0.6 × 134217728 = 80530636.8 bytes. A
                    // failure on one file is logged and the loop moves on.
                    if (diskCacheSize < DISK_CACHE_MAX_SIZE * 0.6) {
                        return@quit
                    }
                } catch (e: Exception) {
                    Logger.w("[HiveResourceLoader] DiskCacheRecycle failed: $e")
                }
            }

        }

        Logger.d("[HiveResourceLoader] Disk cache recycled. cache size: $diskCacheSize Byte")
        // Replaces the running estimate with a fresh recount of the directory.
        diskCacheSize = diskCacheSize(diskCacheDir)
    }

    /**
     * Adds nothing to LruCache except fixing the key and value types.
     */
    private class HiveLruCache(maxSize: Int) : LruCache<String, ByteArray>(maxSize)

    /**
     * Chooses where offerTaskQueue puts a request: First goes to the head and runs the workers,
     * OfferWork goes to the tail and runs them, and OfferOnly goes to the tail without running
     * them.
     */
    enum class Offer {
        First,
        OfferWork,
        OfferOnly
    }
}
