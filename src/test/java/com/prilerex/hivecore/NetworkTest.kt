/*
 * Starts a JDK HttpServer on a free loopback port before each test, with one handler per path.
 * Network.sync, NetworkObserver, CookieManager and HiveResourceLoader run against it. /echo
 * returns the request's method, query, two headers and body as one string, so one assertion checks
 * what was sent. resourceHits counts requests to /res, so the cache tests can prove a read did not
 * reach the server.
 */
package com.prilerex.hivecore

import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.cache.HiveResourceLoader
import com.prilerex.hivecore.cache.HiveResourceLoadingListener
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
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
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.DeflaterOutputStream

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * JUnit makes a new instance for each test, so this counter starts at zero in each one.
     * Handlers run on pool threads, hence the atomic type.
     */
    private val resourceHits = AtomicInteger()

    /**
     * Headers must be added before sendResponseHeaders, which sends them with the body length.
     * Closing the body stream ends the exchange.
     */
    private fun HttpExchange.reply(status: Int, body: ByteArray, vararg headers: Pair<String, String>) {
        headers.forEach { (name, value) -> responseHeaders.add(name, value) }
        sendResponseHeaders(status, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    @Before
    fun startServer() {
        HiveCoreInitializer().create(RuntimeEnvironment.getApplication())
        // Port 0 makes the system pick a free port; base reads it back after start.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/echo") { ex ->
            val text = "${ex.requestMethod}|${ex.requestURI.rawQuery}|${ex.requestHeaders.getFirst("X-Test")}|" +
                    "${ex.requestHeaders.getFirst("Cookie")}|${String(ex.requestBody.readBytes())}"
            ex.reply(200, text.toByteArray(), "X-Reply" to "yes")
        }
        server.createContext("/gzip") { ex -> ex.reply(200, Crypto.gzip("zipped"), "Content-Encoding" to "gzip") }
        server.createContext("/deflate") { ex ->
            val out = ByteArrayOutputStream()
            DeflaterOutputStream(out).use { it.write("deflated".toByteArray()) }
            ex.reply(200, out.toByteArray(), "Content-Encoding" to "deflate")
        }
        server.createContext("/missing") { ex -> ex.reply(404, "not here".toByteArray()) }
        // Sleeps 2.5 s, longer than the 1 s read timeout one test sets.
        server.createContext("/slow") { ex -> Thread.sleep(2500); ex.reply(200, "late".toByteArray()) }
        server.createContext("/cookie") { ex ->
            ex.reply(200, ByteArray(0), "Set-Cookie" to "sid=abc; Path=/", "Set-Cookie" to "tok=YWJj==; Path=/", "Set-Cookie" to "pct=100%; Path=/")
        }
        server.createContext("/res") { ex -> resourceHits.incrementAndGet(); ex.reply(200, "resource-${ex.requestURI.path}".toByteArray()) }
        // A cached pool keeps /slow from blocking the other handlers.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun postWithHeaderBodyAndUrlParamsSucceeds() {
        // A Request with a body is sent as POST, as the echoed method shows.
        val request = Request("$base/echo", "hello".toByteArray())
        request.header = mapOf("X-Test" to "t1")
        // Names and values are form-encoded and joined in order: "a b" becomes "a+b", "x&y"
        // becomes "x%26y".
        request.addUrlParam("a b", "x&y")
        request.addUrlParam("c", "d")

        val response = Network.sync(request)

        assertEquals(Result.Code.Success, response.result.code)
        assertEquals(200, response.httpStatusCode)
        // The JDK server sends header names with only the first letter capitalized, so X-Reply
        // arrives as "X-reply".
        assertEquals("yes", response.header["X-reply"])
        // "null" is the Cookie header: no cookie has been stored for this request yet.
        assertEquals("POST|a+b=x%26y&c=d|t1|null|hello", String(response.content!!))
        assertTrue(response.responseLatency >= 0 && response.networkType.isNotEmpty())
    }

    @Test
    fun gzipAndDeflateBodiesAreDecoded() {
        assertEquals("zipped", String(Network.sync(Request("$base/gzip", Request.MethodType.GET)).content!!))
        assertEquals("deflated", String(Network.sync(Request("$base/deflate", Request.MethodType.GET)).content!!))
    }

    @Test
    fun failuresMapToResultCodes() {
        // A 404 maps to Failed but still returns the status and the body.
        val missing = Network.sync(Request("$base/missing", Request.MethodType.GET))
        assertEquals(Result.Code.Failed, missing.result.code)
        assertEquals(404, missing.httpStatusCode)
        assertEquals("not here", String(missing.content!!))

        assertEquals(Result.Code.InvalidParameters, Network.sync(Request("no scheme here", Request.MethodType.GET)).result.code)

        // The 1 s read timeout expires before /slow answers at 2.5 s, giving Timeout.
        val slow = Request("$base/slow", Request.MethodType.GET).apply { readTimeoutSeconds = 1 }
        assertEquals(Result.Code.Timeout, Network.sync(slow).result.code)

        // The socket binds a free port and is closed at once, so a connection to that port is
        // refused. That failure maps to Unknown.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val refused = Network.sync(Request("http://127.0.0.1:$closedPort/", Request.MethodType.GET))
        assertEquals(Result.Code.Unknown, refused.result.code)
        assertTrue(refused.isFailure())
    }

    @Test
    fun observersHearOnlyRequestsSentForThemUntilDetached() {
        val heard = LinkedBlockingQueue<Response>()
        val observer: (Response) -> Unit = { heard.add(it) }
        assertTrue(NetworkObserver.attach(observer))

        // Only requests with sendObserver set are reported, so just the "loud" URL arrives. The
        // poll waits up to 5 s.
        Network.sync(Request("$base/echo?quiet", Request.MethodType.GET))
        Network.sync(Request("$base/echo?loud", Request.MethodType.GET).apply { sendObserver = true })
        assertEquals("$base/echo?loud", heard.poll(5, TimeUnit.SECONDS)?.request?.url)

        assertTrue(NetworkObserver.detach(observer))
        // After detach, nothing arrives within 500 ms even with sendObserver set.
        Network.sync(Request("$base/echo?after", Request.MethodType.GET).apply { sendObserver = true })
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun cookiesAreSharedBetweenHttpAndCookieStore() {
        // Runs before this test's first request.
        CookieManager.startSync()
        Network.sync(Request("$base/cookie", Request.MethodType.GET))
        assertEquals("abc", CookieManager.getCookie(base)["sid"])
        // Lookup by name ignores case: "SID" finds the cookie stored as sid.
        assertEquals(listOf("abc"), CookieManager.getCookie(base, "SID"))
        // a value may hold "=", and a stray "%" that can't be decoded skips only its own cookie
        assertEquals("YWJj==", CookieManager.getCookie(base)["tok"])
        assertEquals(listOf("YWJj=="), CookieManager.getCookie(base, "tok"))
        assertEquals(emptyList<String>(), CookieManager.getCookie(base, "pct"))
        // The next request to the same host carries the stored cookie, which /echo reflects.
        assertTrue(String(Network.sync(Request("$base/echo", Request.MethodType.GET)).content!!).contains("sid=abc"))

        // A value with ";", "=" and a space survives the round trip. removeCookie drops only k and
        // leaves sid.
        CookieManager.setCookie(base, "k", "a;b=c d")
        assertEquals("a;b=c d", CookieManager.getCookie(base)["k"])
        CookieManager.removeCookie(base, "k")
        assertNull(CookieManager.getCookie(base)["k"])
        assertEquals("abc", CookieManager.getCookie(base)["sid"])
    }

    /**
     * Collects each callback as a URL/result pair and records the thread that ran the success
     * callback.
     */
    private class Recorder : HiveResourceLoadingListener {
        val done = LinkedBlockingQueue<Pair<String, Any>>()
        var thread: Thread? = null
        override fun onLoadingComplete(url: String, data: ByteArray) { thread = Thread.currentThread(); done.add(url to data) }
        override fun onLoadingFailed(url: String, failReason: String) { done.add(url to failReason) }

        fun await(): Pair<String, Any> {
            // Main-looper callbacks run only when the looper is idled, so each round pumps it and
            // then polls. 250 rounds of 20 ms give up after about 5 s.
            repeat(250) {
                shadowOf(Looper.getMainLooper()).idle()
                done.poll()?.let { return it }
                Thread.sleep(20)
            }
            throw AssertionError("no callback")
        }
    }

    @Test
    fun resourcesLoadOnceThenComeFromCache() {
        val url = "$base/res/one"
        val recorder = Recorder()
        // Passing a main-looper Handler makes the completion run on the main thread.
        HiveResourceLoader.loadResource(url, recorder, Handler(Looper.getMainLooper()))
        assertArrayEquals("resource-/res/one".toByteArray(), recorder.await().second as ByteArray)
        assertSame(Looper.getMainLooper().thread, recorder.thread)

        Thread.sleep(300) // the cache is written on the loader's dispatcher
        // loadResourceImmediately returns the cached bytes synchronously.
        assertArrayEquals("resource-/res/one".toByteArray(), HiveResourceLoader.loadResourceImmediately(url))
        HiveResourceLoader.loadResourceFirst(url, recorder)
        assertArrayEquals("resource-/res/one".toByteArray(), recorder.await().second as ByteArray)
        // One hit for three reads shows that the second and third came from the cache.
        assertEquals(1, resourceHits.get())
    }

    @Test
    fun resourceLoadingFailuresAndDelays() {
        val recorder = Recorder()
        // A blank URL fails with a String reason.
        HiveResourceLoader.loadResource(" ", recorder)
        assertTrue(recorder.await().second is String)
        HiveResourceLoader.loadResource("$base/missing", recorder)
        // A 404 fails with the reason "Not Found".
        assertEquals("$base/missing" to "Not Found", recorder.await())

        // delays that overlap on several threads must all end, so the next one is counted from zero
        val callers = Executors.newFixedThreadPool(4)
        // 4 threads each make 2000 calls, 8000 overlapping 1 ms delays in all.
        repeat(4) { callers.execute { repeat(2000) { HiveResourceLoader.delayed(1) } } }
        callers.shutdown()
        assertTrue(callers.awaitTermination(10, TimeUnit.SECONDS))
        // Waits up to 100 × 20 ms = 2 s for the delay flag to clear.
        repeat(100) { if (HiveResourceLoader.isDelayed) Thread.sleep(20) }
        assertFalse(HiveResourceLoader.isDelayed)

        // The 600 ms delay holds the load, so no request has reached /res after 300 ms, but the
        // load completes later.
        HiveResourceLoader.delayed(600)
        HiveResourceLoader.loadResource("$base/res/late", recorder)
        Thread.sleep(300)
        assertEquals(0, resourceHits.get())
        assertArrayEquals("resource-/res/late".toByteArray(), recorder.await().second as ByteArray)
    }
}
