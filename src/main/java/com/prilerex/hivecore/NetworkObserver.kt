/*
 * Passes each Response that Network reports to registered callbacks on one background thread. The
 * hook into Network.observer is set only when this object is first used, so earlier responses are
 * not delivered.
 */
package com.prilerex.hivecore

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CopyOnWriteArraySet

object NetworkObserver {

    /**
     * Set semantics: detach needs the same lambda instance that attach added, and adding it again
     * returns false.
     */
    private val observers = CopyOnWriteArraySet<(Response) -> Unit>()
    /**
     * Started on the first delivery; as a daemon it does not keep the process alive.
     */
    private val observerThread: HandlerThread by lazy {
        HandlerThread("networkObserverThread").apply { isDaemon = true; start() }
    }

    init {
        Network.observer = { response ->
            notify(response)
        }
    }

    fun attach(observer: (Response) -> Unit): Boolean =
        observers.add(observer)

    fun detach(observer: (Response) -> Unit): Boolean =
        observers.remove(observer)

    private fun notify(response: Response) {
        // Requests with sendObserver false are dropped, and nothing is posted while no observer is
        // attached.
        if (observers.isNotEmpty() && response.request.sendObserver) {
            // Every post shares this looper, so deliveries run one at a time in posting order.
            Handler(observerThread.looper).post {
                runCatching {
                    // Each observer is wrapped separately, so one that throws does not stop the
                    // rest.
                    observers.forEach { observer ->
                        runCatching { observer.invoke(response) }
                            .onFailure { error -> Logger.w("NetworkObserver observer invoke failed: $error") }
                    }
                }.onFailure { error -> Logger.w("NetworkObserver notify failed: $error") }
            }
        }
    }
}
