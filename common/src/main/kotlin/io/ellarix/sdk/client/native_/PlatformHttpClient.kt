package io.ellarix.sdk.client.native_

import io.ellarix.sdk.core.throwIfFatal
import io.ellarix.sdk.http.HttpStatus
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.Proxy
import java.net.URL
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gzip-compresses [data]; returns null for empty input or when compression fails.
 */
internal fun gzipCompress(data: ByteArray): ByteArray? {
    // Null tells the caller to send the uncompressed bytes.
    if (data.isEmpty()) return null
    return try {
        val buffer = ByteArrayOutputStream(data.size)
        // Closing the stream through use writes the gzip trailer. Reading the buffer before that
        // would give a truncated archive.
        GZIPOutputStream(buffer).use { gzipStream -> gzipStream.write(data) }
        buffer.toByteArray()
    } catch (e: Throwable) {
        throwIfFatal(e)
        null
    }
}

/**
 * Implementation using HttpURLConnection for JVM and Android
 */
internal class PlatformHttpClient {
    internal var logger: ((String) -> Unit)? = null

    /**
     * Execute an HTTP request using HttpURLConnection
     * 
     * @param method HTTP method (GET, POST)
     * @param url The request URL
     * @param headers Request headers
     * @param body Request body, written when present
     * @param timeout Timeout in milliseconds
     * @return Response data
     */
    suspend fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        timeout: Int
    ): RawHttpResponse = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null

        logger?.invoke("HTTP Request: $method $url")
        logger?.invoke("Timeout: ${timeout}ms")

        try {
            // Detect system proxy settings
            val proxy = detectProxy()
            if (proxy != null) {
                logger?.invoke("Using proxy: $proxy")
            }

            // The cast fails for non-HTTP schemes, and that ClassCastException is rethrown by the
            // generic handler.
            connection = (if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection
            
            connection.apply {
                requestMethod = method
                connectTimeout = timeout
                readTimeout = timeout
                doInput = true
                // HttpURLConnection turns a GET into a POST once its output stream is used, so
                // doOutput stays false when there is no body.
                doOutput = body != null
            }

            // Set headers
            if (headers.isNotEmpty()) {
                logger?.invoke("Request Headers:")
                headers.forEach { (key, value) ->
                    logger?.invoke("  $key: $value")
                    connection.setRequestProperty(key, value)
                }
            }

            // Write body when present
            body?.let { writeBody(connection, headers, it) }

            // Read response
            val statusCode = connection.responseCode
            logger?.invoke("Response Status Code: $statusCode")

            // -1 means no valid HTTP response was received; treat it as the network
            // being unavailable rather than as a server response.
            if (statusCode == -1) {
                logger?.invoke("Network unavailable: HttpURLConnection returned -1 (connection failed)")
                // The finally block still disconnects on this early return.
                return@withContext networkUnavailable()
            }

            val responseBody = readResponseBody(connection)
            logger?.logBody(responseBody, "Response")

            // Extract headers
            val responseHeaders = extractHeaders(connection)
            if (responseHeaders.isNotEmpty()) {
                logger?.invoke("Response Headers:")
                responseHeaders.forEach { (key, values) ->
                    logger?.invoke("  $key: ${values.joinToString(", ")}")
                }
            }

            logger?.invoke("Request completed successfully")

            RawHttpResponse(
                statusCode = statusCode,
                body = responseBody,
                headers = responseHeaders
            )
        } catch (e: MalformedURLException) {
            // Programmer error, not a transient network condition.
            throw e
        } catch (e: IOException) {
            // MalformedURLException extends IOException, so its clause must stay above this one.
            // Timeouts, refused connections and unknown hosts all end up here and are reported as
            // status 0.
            logger?.invoke("Network unavailable: $e")
            networkUnavailable()
        } catch (e: Exception) {
            // Non-IO failure (programmer bug, serialization, unexpected RuntimeException).
            throwIfFatal(e)
            logger?.invoke("ERROR: Request failed - $e")
            throw e
        } finally {
            connection?.disconnect()
        }
    }

    // statusCode 0 marks the network as unavailable, distinct from a real
    // client/server rejection.
    private fun networkUnavailable() =
        RawHttpResponse(statusCode = HttpStatus.NETWORK_UNAVAILABLE, body = null, headers = emptyMap())

    private fun readResponseBody(connection: HttpURLConnection): String? {
        // A failed read (e.g. reset mid-stream or an error status) yields null instead of
        // failing the request; the error stream is tried when the input stream gives nothing.
        val inputBody = try {
            // getInputStream throws for 4xx and 5xx statuses, so the error stream is used as the
            // fallback. An empty successful body reads as "" rather than null and does not trigger
            // that fallback.
            connection.inputStream?.run { String(readBytes(), Charsets.UTF_8) }
        } catch (e: Throwable) {
            throwIfFatal(e)
            null
        }
        return inputBody ?: try {
            connection.errorStream?.run { String(readBytes(), Charsets.UTF_8) }
        } catch (e: Throwable) {
            throwIfFatal(e)
            null
        }
    }

    private fun writeBody(connection: HttpURLConnection, headers: Map<String, String>, body: String) {
        logger?.logBody(body, "Request")

        // Multipart bodies are sent uncompressed; other bodies are gzipped only when
        // that makes them smaller.
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val compressed = if (headers.isMultipartRequest()) null else gzipCompress(bodyBytes)
        val payload: ByteArray
        // Gzip adds at least 18 bytes of header and trailer, so short bodies usually grow and are
        // sent raw. A 10-byte body, for example, always compresses to more than 10 bytes.
        if (compressed != null && compressed.size < bodyBytes.size) {
            // Headers must be set before outputStream is opened, because opening it connects and
            // any later setRequestProperty call throws IllegalStateException.
            connection.setRequestProperty("Content-Encoding", "gzip")
            payload = compressed
            logger?.invoke("Compressed request body: ${bodyBytes.size} -> ${compressed.size} bytes")
        } else {
            payload = bodyBytes
        }
        connection.outputStream.use { it.write(payload) }
    }

    // Logs a body, truncated to MAX_LOG_SIZE characters
    private fun ((String) -> Unit).logBody(body: String?, type: String) {
        if (body.isNullOrEmpty()) {
            invoke("$type body: (empty)")
        } else if (body.length <= MAX_LOG_SIZE) {
            invoke("$type body: $body")
        } else {
            invoke("$type body: ${body.take(MAX_LOG_SIZE)}... (${body.length} bytes)")
        }
    }

    private fun detectProxy(): Proxy? {
        // Check system properties for proxy configuration
        val httpProxyHost = System.getProperty("https.proxyHost")
            ?: System.getProperty("http.proxyHost")
        val httpProxyPort = System.getProperty("https.proxyPort")
            ?: System.getProperty("http.proxyPort")

        return if (httpProxyHost != null && httpProxyPort != null) {
            try {
                // A non-numeric port gives no proxy. A port outside 0..65535 makes
                // InetSocketAddress throw IllegalArgumentException, which the generic handler in
                // execute rethrows.
                Proxy(
                    Proxy.Type.HTTP,
                    InetSocketAddress(httpProxyHost, httpProxyPort.toInt())
                )
            } catch (_: NumberFormatException) {
                null
            }
        } else {
            null
        }
    }

    /**
     * HttpURLConnection reports the status line under a null key, which is dropped here.
     */
    private fun extractHeaders(connection: HttpURLConnection): Map<String, List<String>> =
        connection.headerFields
            .filterKeys { it != null }
            .mapKeys { it.key!! }
            .mapValues { it.value ?: emptyList() }

    private companion object {
        private const val MAX_LOG_SIZE = 1000
    }
}
