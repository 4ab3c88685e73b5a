/*
 * Holds the parts of a URI along with its query parameters as a mutable map. The Uri constructor
 * fills that map, and the String constructor parses the text first and then hands off to it.
 */
package com.prilerex.hivecore

import android.net.Uri

data class Scheme(
    var scheme: String?,
    var host: String?,
    var path: String?,
    var parameter: MutableMap<String, String?> = mutableMapOf(),
    var url: String
) {
    constructor(uri: Uri) : this(uri.scheme, uri.host, uri.path, mutableMapOf(), uri.toString()) {
        // Android throws here for non-hierarchical URIs such as mailto:x, so the map stays empty
        // while the other fields are still set.
        runCatching {
            uri.queryParameterNames
        }.onSuccess {
            it.forEach { paramName ->
                try {
                    this.parameter[paramName] = uri.getQueryParameter(paramName)
                } catch (e: Exception) {
                    Logger.w("[Scheme] getQueryParameter Exception : $e")
                }
            }
        }.onFailure {
            // if this isn't a hierarchical URI
            Logger.w("[Scheme] if this isn't a hierarchical URI. Throwable: ${it.message}")
        }
    }

    constructor(stringUrl: String) : this(Uri.parse(stringUrl))
}
