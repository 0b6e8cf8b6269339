/*
 * Loads resources by URL through a singleton that queues requests for a fixed pool of workers and
 * caches the bytes in two tiers keyed by the SHA-256 hex of the URL: an in-memory LRU and files in
 * a cache directory. Reads check memory first, then disk, and copy disk hits into memory. Writes
 * go to both tiers on the thread pool. A running disk byte count and per-file access counts
 * decide, at write time, when the least-read files are deleted. A delay counter holds back the
 * call to the workers until every pending delay has ended.
 */
package com.galvivo.ui.cache

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.LruCache

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger

import java.io.File
import java.security.MessageDigest
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.asCoroutineDispatcher

object HiveResourceLoader {

    /**
     * First puts the request at the head of the queue when a deque is available and then calls the
     * workers; OfferWork adds it at the tail and calls the workers; OfferOnly adds it at the tail
     * without calling them.
     */
    enum class Offer {
        First, OfferWork, OfferOnly
    }

    private val AVAILABLE_THREAD_COUNT = Runtime.getRuntime().availableProcessors()
    /**
     * The pool has one thread per processor, and init creates the same number of workers, all
     * sharing this dispatcher.
     */
    private val dispatcher = Executors.newFixedThreadPool(AVAILABLE_THREAD_COUNT).asCoroutineDispatcher()

    /**
     * The budget is in bytes because HiveLruCache sizes entries by array length; for example, a
     * 256 MB heap gives a 32 MB memory cache.
     */
    private val MEMORY_CACHE_MAX_SIZE = Runtime.getRuntime().maxMemory() / 8
    private val memoryCache = HiveLruCache(MEMORY_CACHE_MAX_SIZE.toInt())

    private const val DISK_CACHE_MAX_SIZE: Long = 1024 * 1024 * 512 // 512 MB
    private val DISK_CACHE_PATH = (if (HiveCoreInitProvider.isInitContextInitialized) HiveCoreInitProvider.initContext.cacheDir.path else "") + "/hiveresourceloader"
    private val diskCacheDir: File = File(DISK_CACHE_PATH)
    /**
     * This is a running byte total. It is seeded by a directory walk in init, raised on each
     * write, lowered while files are deleted, and recounted from disk after each recycle.
     */
    private var diskCacheSize: Long = 0
    /**
     * Keys are hashed file names. readCache increments them, the directory walk seeds them at 0,
     * and deletion resets them to 0 instead of removing the entry.
     */
    internal val diskCacheAccessCount = ConcurrentHashMap<String, Int>()

    private val workers: Array<HiveResourceWorker>
    internal val delayCount = AtomicInteger()
    private var isDelayed = false
    /**
     * A deque is used on API 21 and above so that Offer.First can use offerFirst; older versions
     * get a plain queue, and First falls back to appending.
     */
    internal val taskQueue: Queue<HiveResourceRequestData> by lazy {
        if (Build.VERSION.SDK_INT >= 21) ConcurrentLinkedDeque<HiveResourceRequestData>() else ConcurrentLinkedQueue<HiveResourceRequestData>()
    }

    init {
        """
            
            [HiveResourceLoader] Created.
            Available Thread Count: $AVAILABLE_THREAD_COUNT
            / Memory Cache Available: ${MEMORY_CACHE_MAX_SIZE / 1024 / 1024} MB
            
        """.trimIndent().let {
            Logger.d(it)
        }

        workers = Array(AVAILABLE_THREAD_COUNT) { HiveResourceWorker(this, dispatcher) }

        try {
            // An existing directory is measured, which also registers its files in
            // diskCacheAccessCount; a missing one is created with a size of zero.
            when {
                diskCacheDir.exists() -> diskCacheSize = diskCacheSize(diskCacheDir)
                else -> diskCacheDir.mkdirs()
            }

            Logger.d("[HiveResourceLoader] Make disk cache dir success: $DISK_CACHE_PATH")
        } catch (e: Exception) {
            Logger.e("[HiveResourceLoader] Make disk cache dir failed: $e")
        }
    }

    private fun diskCacheRecycle() {
        Logger.d("[HiveResourceLoader] Disk cache size overflow. Now delete cache files.")

        // Entries are sorted by access count, lowest first; toMap keeps that order. With counts
        // a=0, c=1, b=3, the files are deleted in the order a, c, b.
        val sortList = diskCacheAccessCount.toList().sortedBy { it.second }.toMap()

        // Least accessed files are deleted first, until the size drops below 60% of the limit
        for (entry in sortList.entries) {
            try {
                val targetFile: File = File("$DISK_CACHE_PATH/${entry.key}")
                if (targetFile.exists()) {
                    val removeSize = targetFile.length()

                    targetFile.delete()

                    diskCacheAccessCount[entry.key] = 0
                    diskCacheSize -= removeSize

                    Logger.d("[HiveResourceLoader] Disk cache recycling. : $removeSize")
                }
            } catch (e: Exception) {
                Logger.w("[HiveResourceLoader] DiskCacheRecycle failed: $e")
                continue
            }

            // The check runs after every entry, including ones whose file was already gone. The
            // target is 60% of 512 MB, about 322,122,547 bytes.
            if (diskCacheSize < DISK_CACHE_MAX_SIZE * 0.6) break
        }

        Logger.d("[HiveResourceLoader] Disk cache recycled. cache size: $diskCacheSize Byte")

        // The recount replaces the figure built up by subtraction with the real size of the files
        // now on disk.
        diskCacheSize = diskCacheSize(diskCacheDir)
    }

    private fun diskCacheSize(fileDir: File): Long {
        var size: Long = 0
        try {
            if (fileDir.isDirectory) {
                fileDir.listFiles()?.forEach {
                    // The walk recurses into subdirectories and adds file lengths; only plain
                    // files get an access-count entry.
                    size += if (it.isDirectory) diskCacheSize(it) else {
                        if (!diskCacheAccessCount.containsKey(it.name)) {
                            diskCacheAccessCount[it.name] = 0
                        }

                        it.length()
                    }
                }
            }
        } catch (e: Exception) {
            // After an exception, the total gathered so far is still returned.
            Logger.e("[HiveResourceLoader] Disk cache size error: $e")
        }

        Logger.d("[HiveResourceLoader] Disk cache size: $size (${size / 1024 / 1024} MB)")

        return size
    }

    internal fun doWork() {
        workers.forEach { worker ->
            worker.work()
        }
    }

    /**
     * Each call adds one to the counter and starts a coroutine that removes one after the delay.
     * Only the coroutine that brings the count to zero calls doWork. For example, with two
     * overlapping calls, the first to finish leaves the count at 1, and the second reaches 0 and
     * starts the workers.
     */
    fun delayed(delayMillis: Long = Configuration.connectTimeoutSeconds * 1000L) {
        delayCount.incrementAndGet()

        Logger.d("[HiveResourceLoader] delayed. ($delayMillis millis) / Count: $delayCount")

        CoroutineScope(dispatcher).launch {

            delay(delayMillis)

            delayCount.decrementAndGet()

            Logger.d("[HiveResourceLoader] delay end. / Count: $delayCount")

            if (delayCount.get() <= 0) doWork()
        }
    }

    /**
     * The result is true while any delay started by delayed() is still running.
     */
    internal fun isDelayed(): Boolean {
        return delayCount.get() > 0
    }

    /**
     * Listener callbacks are posted to the given handler, which is the main looper by default.
     */
    fun loadResource(
        url: String,
        listener: HiveResourceLoadingListener?,
        handler: Handler = Handler(Looper.getMainLooper())
    ) {
        offerTaskQueue(url = url, listener = listener, returnHandler = handler)
    }

    fun loadResourceFirst(
        url: String,
        listener: HiveResourceLoadingListener?,
        handler: Handler = Handler(Looper.getMainLooper())
    ) {
        offerTaskQueue(Offer.First, url, listener, handler)
    }

    private fun offerTaskQueue(
        offerCheck: Offer = Offer.OfferWork,
        url: String,
        listener: HiveResourceLoadingListener?,
        returnHandler: Handler = Handler(Looper.getMainLooper())
    ) {
        // Routing runs on the pool, so the request may not be queued yet when this method returns.
        CoroutineScope(dispatcher).launch {
            when {
                // A blank URL is never queued; the failure is reported through the handler
                // instead.
                url.isBlank() -> {
                    returnHandler.post {
                        listener?.onLoadingFailed(url, "loadImage url is empty")
                        Logger.w("[HiveResourceLoader] loadImage url is empty")
                    }

                }

                offerCheck == Offer.First -> {
                    if (Build.VERSION.SDK_INT >= 21 && taskQueue is ConcurrentLinkedDeque) {
                        Logger.d("[HiveResourceLoader] loadImage first: $url")
                        (taskQueue as ConcurrentLinkedDeque).offerFirst(
                            HiveResourceRequestData(
                                returnHandler,
                                url,
                                listener
                            )
                        )
                    } else {
                        Logger.d("[HiveResourceLoader] loadImage: $url")
                        taskQueue.offer(HiveResourceRequestData(returnHandler, url, listener))

                    }

                    doWork()
                }

                offerCheck != Offer.OfferOnly -> {
                    Logger.d("[HiveResourceLoader] loadImage: $url")
                    // This uses the single-argument overload, which appends to the tail.
                    offerTaskQueue(HiveResourceRequestData(returnHandler, url, listener))
                    doWork()
                }

                else -> {
                    Logger.d("[HiveResourceLoader] loadImage OfferOnly: $url")
                    offerTaskQueue(HiveResourceRequestData(returnHandler, url, listener))
                }
            }
        }
    }

    internal fun offerTaskQueue(requestData: HiveResourceRequestData) {
        taskQueue.offer(requestData)
    }

    internal fun peekTaskQueue(): HiveResourceRequestData? {
        return taskQueue.peek()
    }

    internal fun pollTaskQueue(): HiveResourceRequestData? {
        return taskQueue.poll()
    }

    private fun readDiskCache(hashUrl: String, url: String): ByteArray? {
        val file = File("$DISK_CACHE_PATH/$hashUrl")

        // A missing file is a normal cache miss and is logged without an exception.
        return if (!file.exists()) {
            Logger.d("[HiveResourceLoader] not found disk cache file (not exception) : $url")

            null
        } else {

            try {
                // A disk hit is also stored in the memory cache, so the next read of this URL is
                // served from memory.
                file.readBytes().apply {
                    // 메모리 캐시에도 저장
                    writeMemoryCache(hashUrl, this)
                }
            } catch (e: Exception) {
                Logger.w("[HiveResourceLoader] read file failed: $e")

                null
            }
        }
    }

    private fun readMemoryCache(hashUrl: String): ByteArray? {
        return memoryCache.get(hashUrl)
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving a 64-character string. It is used
     * both as the memory key and as the file name. Null is returned if the digest throws.
     */
    internal fun makeToSHA256(str: String): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(str.toByteArray())

            var encryptedStr = ""
            digest.digest().forEach {
                encryptedStr += String.format("%02x", it)
            }

            encryptedStr
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] makeToSHA256()\ne: ${e.message}")
            null
        }
    }

    /**
     * The empty file is created before the size check. The check uses the total before this data
     * is added, so the directory can pass the limit by one file until the next write. Overwriting
     * an existing file still adds the full data size; the recount after recycling corrects this.
     */
    internal fun writeDiskCache(url: String, hashUrl: String, data: ByteArray) {
        val file = File("$DISK_CACHE_PATH/$hashUrl")

        try {
            if (file.parentFile?.exists() == false) {
                file.parentFile?.mkdirs()
            }

            if (!file.exists()) {
                file.createNewFile()
            }
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] create file failed: $e")

            return
        }

        // 캐시 최대 사용량을 넘어서면 파일 삭제
        if (diskCacheSize > DISK_CACHE_MAX_SIZE) {
            diskCacheRecycle()
        }

        try {
            file.writeBytes(data)

            diskCacheSize += data.size

            Logger.d("[HiveResourceLoader] write file cached: $url")

        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] write file failed: $e")
        }
    }

    internal fun writeMemoryCache(hashUrl: String, data: ByteArray) {
        memoryCache.put(hashUrl, data)
    }

    /**
     * Lookups run synchronously on the caller's thread; only the access-count bump is sent to the
     * pool, and it runs even when both tiers miss.
     */
    internal fun readCache(url: String): ByteArray? {
        if (url.isBlank()) {
            return null
        }

        val hashUrl = makeToSHA256(url)

        if (hashUrl != null) {
            if (hashUrl.isBlank()) {
                Logger.w("[HiveResourceLoader] readDiskCache invaild hash string: $hashUrl")

                return null
            }
        } else {
            Logger.w("[HiveResourceLoader] readDiskCache invaild hash string: $hashUrl")

            return null
        }

        // The increment is a read followed by a put, not an atomic merge.
        CoroutineScope(dispatcher).launch {
            diskCacheAccessCount[hashUrl] = (diskCacheAccessCount[hashUrl] ?: 0) + 1
        }

        readMemoryCache(hashUrl)?.let {
            return it
        }

        return readDiskCache(hashUrl, url)
    }

    /**
     * All of the work runs on the pool. A blank URL, null data or a failed hash makes this return
     * without writing anything.
     */
    internal fun writeCache(url: String, data: ByteArray?) {
        CoroutineScope(dispatcher).launch {
            if (url.isNotBlank() && data != null) {
                val hashUrl = makeToSHA256(url)

                if (hashUrl != null) {
                    if (hashUrl.isBlank()) {
                        Logger.w("[HiveResourceLoader] writeDiskCache invaild hash string: $hashUrl")

                        return@launch
                    }
                } else {
                    Logger.w("[HiveResourceLoader] writeDiskCache invaild hash string: $hashUrl")

                    return@launch
                }

                // Memory is written before disk, so readers can get the data before the file
                // exists.
                writeMemoryCache(hashUrl, data)

                writeDiskCache(url, hashUrl, data)
            }
        }
    }

    /**
     * Cached bytes are returned at once. On a miss, the URL is queued with no listener and without
     * calling doWork, so it waits until another request or the end of a delay starts the workers.
     */
    fun loadResourceImmediately(url: String): ByteArray? {
        return readCache(url).also {
            if (it == null) {
                offerTaskQueue(Offer.OfferOnly, url, null)
            }
        }
    }

    /**
     * sizeOf returns the byte count, so eviction follows the MEMORY_CACHE_MAX_SIZE byte budget
     * rather than the number of entries.
     */
    private class HiveLruCache(size: Int) : LruCache<String, ByteArray>(size) {
        override fun sizeOf(key: String, value: ByteArray): Int {
            return value.size
        }
    }
}
