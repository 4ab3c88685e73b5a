/*
 * Links java.net cookie handling to the Android WebView cookie store, so both use one cookie jar.
 * After startSync, the default CookieHandler answers requests from WebView cookies and copies
 * response cookies back into it. The other methods read, write and expire WebView cookies by
 * splitting its "name=value; name=value" string. Values are URL-decoded on read and URL-encoded on
 * write. Every method that writes ends with syncCookie, which flushes the store.
 */
package com.prilerex.hivecore

import java.net.CookieHandler
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Arrays

object CookieManager {
    /**
     * Becomes the process-wide default handler once startSync runs. get always returns a one-entry
     * map whose "Cookie" list holds the whole WebView cookie string for the URI.
     */
    private val httpClientCookieHandler = object : CookieHandler() {
        val webViewCookieManager: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()

        override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
            // A null from WebView becomes "", so the Cookie header list always has exactly one
            // element.
            val cookieValue = webViewCookieManager.getCookie(uri?.toString()) ?: ""
            val cookies = mutableMapOf<String, List<String>>()
            cookies["Cookie"] = Arrays.asList(cookieValue)
            return cookies
        }

        override fun put(uri: URI?, responseHeaders: Map<String, List<String>>?) {
            responseHeaders?.forEach {
                // Header names are compared case-insensitively, and each Set-Cookie line is stored
                // separately under the request URI.
                if (it.key.equals("Set-Cookie", true) || it.key.equals("Set-Cookie2", true)) {
                    it.value.forEach { value -> webViewCookieManager.setCookie(uri.toString(), value) }
                }
            }
        }
    }

    fun startSync() {
        // The handler is replaced only when it is not already ours, so repeated calls leave the
        // state unchanged.
        if (CookieHandler.getDefault() == null || CookieHandler.getDefault() != httpClientCookieHandler) {
            CookieHandler.setDefault(httpClientCookieHandler)
        }
    }

    @Deprecated(message = "4.16.4")
    fun stopSync() { }

    /**
     * Returns name-to-value pairs with both sides URL-decoded. For "a=1; b=x%3Dy" the split gives
     * "a=1" and " b=x%3Dy", the leading space is stripped from " b", and the result is {a=1,
     * b=x=y}. With duplicate names, the later value overwrites the earlier one.
     */
    fun getCookie(domain: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        val cookieManager = android.webkit.CookieManager.getInstance()
        val cookies = cookieManager.getCookie(domain) ?: return result

        //이것이 쿠키가 구분되는 ";" 으로 스프릿합니다
        val cookiesArr = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (cookie in cookiesArr) {
            // The limit of 2 keeps any '=' inside the value. "c=" splits to ["c", ""], and the
            // empty tail is dropped, so a cookie with an empty value has size 1 and is skipped.
            val kv = cookie.split( "=".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (kv.size > 1) {
                try {
                    var key = URLDecoder.decode(kv[0], "UTF-8")
                    val value = URLDecoder.decode(kv[1], "UTF-8")

                    if (key.startsWith(" ")) {
                        key = key.substring(1)
                    }
                    result[key] = value
                } catch (ex: Exception) {
                    // A decode failure skips only this cookie; the loop goes on.
                    Logger.coreLog("[CookieManager] getCookie() e: ${ex.message}", Logger.LogType.Warning)
                }

            }
        }
        return result
    }

    /**
     * Collects, in store order, every decoded value whose trimmed name matches key
     * case-insensitively. Returns an empty list when there is no match or no cookie.
     */
    fun getCookie(domain: String, key: String): List<String> {
        val result = mutableListOf<String>()
        val cookieManager = android.webkit.CookieManager.getInstance()
        val cookies = cookieManager.getCookie(domain) ?: return result

        //이것이 쿠키가 구분되는 ";" 으로 스프릿합니다
        val cookiesArr = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (cookie in cookiesArr) {
            //각 쿠키들은 "NAME=VALUE" 나옵니당 이것을 다시 한번 더 스프릿 해야합니다
            val kv = cookie.split("=".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (kv.size > 1) {
                if (key.equals(kv[0].trim { it <= ' ' }, true)) {
                    var value = kv[1]
                    try {
                        value = URLDecoder.decode(value, "UTF-8")
                        result.add(value)
                    } catch (ex: Exception) {
                        Logger.coreLog("[CookieManager] getCookie() e: ${ex.message}", Logger.LogType.Warning)
                    }
                }
            }
        }
        return result
    }

    /**
     * Only the value is URL-encoded, not the key. For key "k" and value "a b" on "example.com",
     * the line written is "k=a+b; path=/; domain=example.com". With no expiry set, it is a session
     * cookie.
     */
    fun setCookie(domain: String, key: String, value: String) {
        var localValue = value

        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        try {
            localValue = URLEncoder.encode(localValue, "UTF-8")

            //만들어진 쿠키는 root도메인에 붙히고, 만료기간은 생략합니다
            val cookie = "%s=%s; path=/; domain=%s".format(key, localValue, domain)
            cookieManager.setCookie(domain, cookie)
        } catch (ex: Exception) {
            Logger.coreLog("[CookieManager] setCookie() e: ${ex.message}", Logger.LogType.Warning)
        }

        syncCookie()
    }

    fun setCookie(domain: String, mapCookie: Map<String, String>) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // A failure on one entry is logged and the remaining entries are still written.
        mapCookie.forEach { item ->
            val key = item.key
            var value = item.value ?: ""

            try {
                value = URLEncoder.encode(value, "UTF-8")

                //만들어진 쿠키는 root도메인에 붙히고, 만료기간은 생략합니다
                val cookie = "%s=%s; path=/; domain=%s;".format(key, value, domain)
                cookieManager.setCookie(domain, cookie)
            } catch (ex: Exception) {
                Logger.coreLog("[CookieManager] setCookie() e: ${ex.message}", Logger.LogType.Warning)
            }
        }

        syncCookie()
    }

    /**
     * Expires every stored cookie whose trimmed name equals key case-insensitively.
     */
    fun removeCookie(domain: String, key: String) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        val cookies = cookieManager.getCookie(domain) ?: return

        //이것이 쿠키가 구분되는 ";" 으로 스프릿합니다
        val cookiesArr = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (cookie in cookiesArr) {
            //각 쿠키들은 "NAME=VALUE" 나옵니당 이것을 다시 한번 더 스프릿 해야합니다
            val kv = cookie.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (kv.size > 0) {
                if (key.equals(kv[0].trim { it <= ' ' }, true)) {
                    // Setting an expiry date in the past makes WebView drop the cookie: once as a
                    // host-only cookie, once with the path and domain that setCookie gives.
                    val expireCookie = "${kv[0].trim { it <= ' ' }}=;expires=Sat, 1 Jan 2000 00:00:01 UTC;"
                    cookieManager.setCookie(domain, expireCookie)
                    cookieManager.setCookie(domain, "$expireCookie path=/; domain=$domain")
                }
            }
        }

        syncCookie()
    }

    /**
     * Expires every cookie WebView reports for domain, using both the host-only form and the
     * path/domain form.
     */
    fun removeCookie(domain: String) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        val cookies = cookieManager.getCookie(domain) ?: return

        //이것이 쿠키가 구분되는 ";" 으로 스프릿합니다
        val cookiesArr = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (cookie in cookiesArr) {
            //각 쿠키들은 "NAME=VALUE" 나옵니당 이것을 다시 한번 더 스프릿 해야합니다
            val kv = cookie.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (kv.size > 0) {
                val expireCookie = "${kv[0].trim { it <= ' ' }}=;expires=Sat, 1 Jan 2000 00:00:01 UTC;"
                cookieManager.setCookie(domain, expireCookie)
                cookieManager.setCookie(domain, "$expireCookie path=/; domain=$domain")
            }
        }

        syncCookie()
    }

    /**
     * Writes in-memory cookie changes to persistent storage.
     */
    private fun syncCookie() {
        android.webkit.CookieManager.getInstance().flush()
    }
}
