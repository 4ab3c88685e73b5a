/*
 * Performs one blocking HTTP or HTTPS exchange described by a Request and packs the outcome into a
 * Response. sync opens the connection, sets method, timeouts and headers, writes the body for
 * non-GET methods, then reads the status, headers and the body, decompressing it when needed.
 * Failures are caught and turned into result codes instead of being thrown. The finally block
 * always records latencies and network type and disconnects. Once sync is done, the optional
 * observer is handed the finished Response.
 */
package com.prilerex.hivecore

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlin.math.abs

object Network {

    /**
     * Hook that receives each Response just before sync returns it; it runs on the caller's
     * thread.
     */
    internal var observer: ((Response) -> Unit)? = null

    /**
     * Runs the request on the calling thread and returns a Response; errors set its result code
     * rather than propagating.
     */
    fun sync( request: Request ): Response {
        // Starts as Failed so any path that never reaches a 200 status keeps a failure code.
        val response = Response(request = request, result = Result(Result.Code.Failed))
        val urlRequest = request.url
        // The hash is only a tag for matching log lines; two requests may share it.
        val indexOfRequest = request.hashCode()
        val startTimeInNanos = System.nanoTime()
        // -1 marks that no status was ever received; the finally block relies on this sentinel.
        var connectedTimeStampInNanos: Long = -1L

        Logger.coreLog( "Network [$indexOfRequest] Start network sync. $request" )
        var connection: HttpURLConnection? = null

        try {
            connection = (URL(urlRequest).openConnection() as HttpURLConnection).also { connection ->
                if (connection is HttpsURLConnection) {
                    connection.hostnameVerifier = HostnameVerifier { hostname, session ->
                        Logger.coreLog("Network [$indexOfRequest] ($hostname) host verifier: ${session?.isValid}")
                        // A valid session alone does not prove the certificate matches the host
                        session?.isValid == true &&
                                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                    }
                }

                // Timeouts come in seconds and HttpURLConnection wants milliseconds, so 30 becomes
                // 30000.
                connection.run {
                    requestMethod = request.method.value
                    useCaches = false
                    instanceFollowRedirects = true
                    readTimeout = request.readTimeoutSeconds * 1000
                    this.connectTimeout = request.connectTimeoutSeconds * 1000
                }

                // Caller headers go first; the add calls below append further values rather than
                // replacing these.
                for ((key, value) in request.header) {
                    connection.setRequestProperty(key, value)
                }

                connection.addRequestProperty("Content-Type", request.contentType.value)
                // Asks the server to close the socket after this reply instead of keeping it
                // alive.
                connection.addRequestProperty("Connection", "close")
                connection.addRequestProperty("HiveCore-Agent", "Hive_Core_v${BuildConfig.LIBRARY_VERSION_NAME}")

                when (request.method) {
                    Request.MethodType.GET -> connection.doOutput = false
                    else -> {
                        // Declares the exact body length up front, so the body is streamed with a
                        // Content-Length header rather than buffered.
                        connection.setFixedLengthStreamingMode(request.body.size)
                        connection.doOutput = true
                        connection.outputStream.use {
                            it.write(request.body)
                            it.flush()
                        }
                    }
                }

                connection.connect()
                // Reading responseCode waits for the server's reply, so the connected timestamp is
                // taken only after it.
                response.httpStatusCode = connection.responseCode
                response.result.message = connection.responseMessage
                connectedTimeStampInNanos = System.nanoTime()
                // Only exactly 200 counts as Success; 201 or 204 still leave the code as Failed.
                if (response.httpStatusCode == 200) {
                    response.result.code = Result.Code.Success
                }
            }

            Logger.coreLog("Network [$indexOfRequest] response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}")

            val logBuffer = StringBuffer()
            // Only the first value of each header is kept; the null key holds the status line, so
            // it is logged but not stored.
            connection.headerFields.forEach { (key, value) ->
                if (key != null) {
                    response.header[key] = value[0]
                }
                logBuffer.append("\n [$key] = [${value[0]}]")
            }
            Logger.coreLog("Network [$indexOfRequest] response [Header Fields] : $logBuffer")
            Logger.coreLog("Network [$indexOfRequest] response [Content Encoding Type] : ${connection.contentEncoding}")

            // HttpURLConnection throws when inputStream is read for an error status such as 404;
            // the fallback then reads errorStream, or an empty stream if there is none.
            val contentByteArray = runCatching {
                when {
                    "gzip".equals(connection.contentEncoding, true) -> GZIPInputStream(connection.inputStream)
                    "deflate".equals(connection.contentEncoding, true) -> InflaterInputStream(
                        connection.inputStream,
                        Inflater(false)
                    )
                    else -> connection.inputStream
                }
            }.getOrElse {
                Logger.coreLog("Network [$indexOfRequest] response [ErrorStream] : $it")
                connection.errorStream ?: ByteArray(0).inputStream()
            }.buffered().use { inputStream ->
                inputStream.readBytes()
            }

            // Decodes the body as text only for logging; binary types get a placeholder line
            // instead.
            val contentLog = connection.contentType?.let { contentType ->
                when {
                    contentType.contains("text/plain", true) ||
                            contentType.contains("text/html", true) ||
                            contentType.contains("json", true) ->
                        String(contentByteArray)
                    else -> "Can't human-readable content type: ${connection.contentType}"
                }
            } ?: "No Content Type"
            Logger.coreLog("Network [$indexOfRequest] response [Content] : \n$contentLog")
            // The raw bytes are stored unchanged, whatever the content type.
            response.content = contentByteArray
        } catch (e: IllegalArgumentException) {
            val errorMessage = "Network [$indexOfRequest] IllegalArgumentException(${urlRequest}) : $e"
            response.result.code = Result.Code.InvalidParameters
            response.result.message = errorMessage
            Logger.coreLog(errorMessage, Logger.LogType.Error)
        } catch (e: MalformedURLException) {
            val errorMessage = "Network [$indexOfRequest] Invalid Url(${urlRequest}) : $e"
            response.result.code = Result.Code.InvalidParameters
            response.result.message = errorMessage
            Logger.coreLog(errorMessage, Logger.LogType.Error)
        } catch (e: SocketTimeoutException) {
            val errorMessage = "Network [$indexOfRequest] SocketTimeoutException(${urlRequest}) : $e"
            response.result.code = Result.Code.Timeout
            response.result.message = errorMessage
            Logger.coreLog(errorMessage, Logger.LogType.Error)
        } catch (e: Exception) {
            val errorMessage = "Network [$indexOfRequest] Exception(${urlRequest}) : $e"
            response.result.code = Result.Code.Unknown
            response.result.message += "\n ${errorMessage}"
            Logger.coreLog(errorMessage, Logger.LogType.Error)
        } catch (t: Throwable) {
            val errorMessage = "Network [$indexOfRequest] Throwable(${urlRequest}) : $t"
            response.result.code = Result.Code.Unknown
            response.result.message += "\n ${errorMessage}"
            Logger.coreLog(errorMessage, Logger.LogType.Error)
        } finally {
            val finishTimeStampInNanos: Long = System.nanoTime()

            // Without a response, all elapsed time counts as connect latency and transport latency
            // comes out zero.
            if (connectedTimeStampInNanos == -1L) {
                connectedTimeStampInNanos = finishTimeStampInNanos
            }

            // Connect latency runs from start to the status read, transport latency from there to
            // finish; their sum equals responseLatency.
            response.connectLatency = startTimeInNanos.elapsedMilliTime(connectedTimeStampInNanos)
            response.transportLatency = connectedTimeStampInNanos.elapsedMilliTime(finishTimeStampInNanos)
            response.responseLatency = startTimeInNanos.elapsedMilliTime(finishTimeStampInNanos)
            response.networkType = Platform.readNetworkType()

            // Disconnect failures are swallowed so cleanup cannot replace the response already
            // built.
            try {
                connection?.disconnect()
            } catch (ignore: Exception) {
            }
        }

        Logger.coreLog("Network [$indexOfRequest] network connectLatency: ${response.connectLatency} ms.")
        Logger.coreLog("Network [$indexOfRequest] network transportLatency: ${response.transportLatency} ms.")
        Logger.coreLog("Network [$indexOfRequest] network sync ended. It took ${response.responseLatency} ms.")

        this.observer?.invoke(response)

        return response
    }

    /**
     * Converts a nanosecond gap to whole milliseconds by truncating; a start of 1000000000 and a
     * finish of 1250000000 give 250.
     */
    private fun Long.elapsedMilliTime(finishTimeStampInNanos: Long): Long = abs(finishTimeStampInNanos - this) / 1000000
}
