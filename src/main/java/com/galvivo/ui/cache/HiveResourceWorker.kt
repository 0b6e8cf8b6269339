/*
 * Drains the loader's task queue on a coroutine launched on the given dispatcher. Each URL is
 * served from the cache or fetched with a synchronous GET, and successful downloads are cached
 * before the listener hears of them. Every callback is posted to the request's own handler. An
 * atomic idle flag lets only one drain per worker run at a time, so calls made while one is
 * running return at once.
 */
package com.galvivo.ui.cache

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HiveResourceWorker(private val loader: HiveResourceLoader, private val dispatcher: CoroutineDispatcher) {
    /**
     * True while no drain runs; compareAndSet in work() lets exactly one concurrent caller flip it
     * and launch the loop.
     */
    private var isIdle: AtomicBoolean = AtomicBoolean(true)
    private val hashCode = hashCode()

    fun work() {
        if (isIdle.compareAndSet(true, false)) {
            Logger.d("[HiveResourceWorker]($hashCode) worker state: working")
            CoroutineScope(dispatcher).launch {
                val reservedData = mutableListOf<HiveResourceRequestData>()

                while (loader.peekTaskQueue() != null) {
                    // If the queue empties between the peek and the poll, the null result just
                    // loops back to the peek check.
                    val data = loader.pollTaskQueue() ?: continue

                    val content = loader.readCache(data.url)

                    // cache data exist
                    if (content != null) {
                        Logger.d("[HiveResourceWorker]($hashCode) cache data exist: ${data.url}")
                        data.listener?.let {
                            data.handler.post {
                                Logger.d("[HiveResourceWorker]($hashCode) onLoadingComplete: ${data.url}")
                                it.onLoadingComplete(data.url, content)
                            }
                        }
                    } else {
                        // Only cache misses are held while the loader is delayed, and cache hits
                        // are still delivered. Held items stay off the queue, so the loop can end
                        // instead of meeting them again.
                        if (loader.isDelayed()) {
                            reservedData.add(data)
                            continue
                        }
                        val response = Network.sync(Request(data.url, Request.MethodType.GET))
                        val resultData = response.content
                        val resultMessage = response.result.message

                        // An empty or missing body counts as failure, so nothing empty is ever
                        // cached, and the listener gets result.message even when isSuccess was
                        // true.
                        if (response.result.isSuccess && resultData != null && resultData.isNotEmpty()) {
                            loader.writeCache(data.url, resultData)

                            data.listener?.let {
                                data.handler.post {
                                    Logger.d("[HiveResourceWorker]($hashCode) onLoadingComplete: ${data.url}")
                                    it.onLoadingComplete(data.url, resultData)
                                }
                            }
                        } else {
                            data.listener?.let {
                                data.handler.post {
                                    Logger.w("[HiveResourceWorker]($hashCode) onLoadingFailed: $resultMessage, url: ${data.url}")
                                    it.onLoadingFailed(data.url, resultMessage)
                                }
                            }
                        }
                    }

                }

                // 대기열에 다시 등록
                reservedData.map {
                    // Requeuing happens only after the loop, since doing it inside would keep peek
                    // non-null and spin on delayed items.
                    loader.offerTaskQueue(it)
                }
                // A work() call made while this drain was finishing was refused, so anything
                // queued by then is drained again here, unless a delay holds it: the delay's end
                // calls work() itself.
                isIdle.set(true)
                Logger.d("[HiveResourceWorker]($hashCode) worker state: idle")
                if (loader.peekTaskQueue() != null && !loader.isDelayed()) {
                    work()
                }
            }
        }
    }

}
