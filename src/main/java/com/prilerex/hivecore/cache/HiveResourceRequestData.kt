/*
 * Pairs a URL and its listener with the handler that callbacks are posted to, which is the main
 * looper's by default.
 */
package com.prilerex.hivecore.cache

import android.os.Handler
import android.os.Looper

internal data class HiveResourceRequestData(
    val handler: Handler = Handler(Looper.getMainLooper()),
    val url: String,
    val listener: HiveResourceLoadingListener?
)
