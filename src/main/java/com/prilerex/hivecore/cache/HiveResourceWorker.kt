/*
 * Drains the loader's task queue on a coroutine started on the given dispatcher. Each request is
 * answered from the loader's cache if possible; otherwise it is fetched with a synchronous GET,
 * cached when the content is non-empty, and reported as success or failure. Listener callbacks are
 * always posted through the request's own handler. Requests taken while the loader is delayed are
 * held back and put back in the queue after the loop ends. The isIdle flag lets only one drain per
 * worker run at a time, and the worker restarts itself when it finds work left over.
 */
package com.prilerex.hivecore.cache

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HiveResourceWorker(private val loader: HiveResourceLoader, private val dispatcher: CoroutineDispatcher) {

    /**
     * Computed once so every log line from this worker carries the same tag.
     */
    private val hashCode = hashCode()
    /**
     * True while no drain coroutine is running. work() claims the flag atomically, so a second
     * call during a drain does nothing.
     */
    private var isIdle = AtomicBoolean(true)


    fun work() {
        //this worker only runs one coroutine at once
        if (isIdle.compareAndSet(true, false)) {
            Logger.d("[HiveResourceWorker]($hashCode) worker state: working")
            CoroutineScope(this.dispatcher).launch {
                val remainDataList = mutableListOf<HiveResourceRequestData>()
                while (loader.peekTaskQueue() != null) {
                    // The queue may be emptied between the peek and the poll; a null poll just
                    // returns to the loop check.
                    val requestData = loader.pollTaskQueue() ?: continue

                    //check cache data is existed
                    val cachedData = loader.readCache(requestData.url)
                    if (cachedData != null) {
                        Logger.d("[HiveResourceWorker]($hashCode) cache data exist: ${requestData.url}")
                        requestData.listener?.let { listener ->
                            requestData.handler.post {
                                Logger.d("[HiveResourceWorker]($hashCode) onLoadingComplete: ${requestData.url}")
                                listener.onLoadingComplete(requestData.url, cachedData)
                            }
                        }
                        continue
                    }

                    //check new request are delayed
                    if (loader.isDelayed) {
                        remainDataList.add(requestData)
                        continue
                    }

                    //cachedData is not existed. receive from new request
                    val response = Network.sync(Request(requestData.url, Request.MethodType.GET))
                    val sendData = response.content
                    val sendFailReason = response.result.message

                    // A successful result with null or empty content is treated as a failure and
                    // reported with the result's message.
                    if (response.result.isSuccess() && sendData != null && sendData.isNotEmpty()) {
                        // The cache is written before the callback is posted, so a later request
                        // for the same URL is answered from the cache.
                        loader.writeCache(requestData.url, sendData)
                        requestData.listener?.let { listener ->
                            requestData.handler.post {
                                Logger.d("[HiveResourceWorker]($hashCode) onLoadingComplete: ${requestData.url}")
                                listener.onLoadingComplete(requestData.url, sendData)
                            }
                        }
                    } else {
                        requestData.listener?.let { listener ->
                            requestData.handler.post {
                                Logger.w(
                                    "[HiveResourceWorker]($hashCode) onLoadingFailed: $sendFailReason, " +
                                            "url: ${requestData.url}"
                                )
                                listener.onLoadingFailed(requestData.url, sendFailReason)
                            }
                        }
                    }
                }

                // While a delay lasts nothing here restarts the worker, so re-queued requests wait
                // for the work() call at its end.
                for (requestData in remainDataList) {
                    // Held requests go back in the order they were taken.
                    loader.offerTaskQueue(requestData)
                }

                // This must be reset before the restart check below; otherwise the recursive
                // work() would fail compareAndSet and skip the pending request.
                isIdle.set(true)
                Logger.d("[HiveResourceWorker]($hashCode) worker state: idle")
                // A request queued after the loop's last peek found this worker busy; drain it now.
                if (!loader.isDelayed && loader.peekTaskQueue() != null) work()
            }

        }
    }
}
