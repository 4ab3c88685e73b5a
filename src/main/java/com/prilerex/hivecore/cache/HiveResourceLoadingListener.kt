package com.prilerex.hivecore.cache

/**
 * Callbacks reach the listener through the request's handler, not the worker's dispatcher.
 */
interface HiveResourceLoadingListener {

    /**
     * Is called when loading is completed successfully
     *
     * @param data Resource data
     */
    fun onLoadingComplete(url: String, data: ByteArray)

    /**
     * Is called when an error occurs while loading
     *
     */
    fun onLoadingFailed(url: String, failReason: String)

}
