package io.ellarix.sdk.client.native_

import io.ellarix.sdk.security.DefaultTrustManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Platform-level HTTP client using HttpURLConnection.
 *
 * Connection and read timeouts are derived from the per-request timeout value.
 *
 * Features:
 * - Proxy support via system properties (http.proxyHost, http.proxyPort)
 * - SSL verification skipped when X-SSL-Verification: false header is set
 * - Truncates large request/response logs (>1000 chars)
 */
internal class PlatformHttpClient {

    internal var logger: ((String) -> Unit)? = null

    private companion object {
        private const val MAX_LOG_SIZE = 1000 // Max chars to log for request/response bodies
    }

    /**
     * Executes an HTTP request on Dispatchers.IO.
     *
     * @param method Http method (GET, POST, etc.)
     * @param url Full request URL
     * @param headers Request headers to set
     * @param body Request body/payload for POST
     * @param timeout Connection and read timeout in milliseconds
     * @throws IOException If request fails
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
            // Check for proxy configuration
            val proxy = detectProxy()
            if (proxy != null) {
                logger?.invoke("Using proxy: $proxy")
            }

            connection = if (proxy != null) {
                URL(url).openConnection(proxy) as HttpURLConnection
            } else {
                URL(url).openConnection() as HttpURLConnection
            }

            connection.requestMethod = method
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.doInput = true
            connection.doOutput = body != null

            // Set headers
            if (headers.isNotEmpty()) {
                logger?.invoke("Request Headers:")
                headers.forEach { (key, value) ->
                    logger?.invoke("  $key: $value")
                    connection.setRequestProperty(key, value)
                }
            }

            // Apply SSL configuration if needed
            if (url.startsWith("https", ignoreCase = true) && connection is HttpsURLConnection) {
                configureSSL(connection, headers)
            }

            // Write request body if present
            body?.let {
                logger?.let { log -> logBody(log, it, "Request") }
                connection.outputStream.use { os ->
                    os.write(it.toByteArray(Charsets.UTF_8))
                }
            }

            // Get response
            val statusCode = connection.responseCode
            logger?.invoke("Response Status Code: $statusCode")

            if (statusCode == -1) {
                val errorMsg = "Invalid HTTP status code: -1 (connection failed)"
                logger?.invoke("ERROR: $errorMsg")
                throw IOException(errorMsg)
            }

            // Error responses throw from inputStream, so fall back to errorStream
            val responseBody = try {
                connection.inputStream?.readBytes()?.toString(Charsets.UTF_8)
            } catch (e: Exception) {
                connection.errorStream?.readBytes()?.toString(Charsets.UTF_8)
            }

            logger?.let { log -> logBody(log, responseBody, "Response") }

            val responseHeaders = extractHeaders(connection)
            if (responseHeaders.isNotEmpty()) {
                logger?.invoke("Response Headers:")
                responseHeaders.forEach { (key, values) ->
                    logger?.invoke("  $key: ${values.joinToString(", ")}")
                }
            }

            logger?.invoke("Request completed successfully")

            return@withContext RawHttpResponse(
                statusCode = statusCode,
                body = responseBody,
                headers = responseHeaders
            )
        } catch (e: Exception) {
            logger?.invoke("ERROR: Request failed - ${e.message}")
            throw e
        } finally {
            connection?.disconnect()
        }
    }

    private fun logBody(log: (String) -> Unit, body: String?, type: String) {
        when {
            body.isNullOrEmpty() -> log("$type body: (empty)")
            body.length <= MAX_LOG_SIZE -> log("$type body: $body")
            else -> log("$type body: ${body.take(MAX_LOG_SIZE)}... (${body.length} bytes)")
        }
    }

    private fun detectProxy(): Proxy? {
        val proxyHost = System.getProperty("http.proxyHost")
        val proxyPort = System.getProperty("http.proxyPort")

        if (proxyHost != null && proxyPort != null) {
            val port = proxyPort.toIntOrNull()
            if (port != null) {
                return Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyHost, port))
            }
        }
        return null
    }

    /**
     * Installs the [DefaultTrustManager] on the connection, respecting headers["X-SSL-Verification"].
     * Uses a trust manager that ignores certificate validation when the header value is "false".
     */
    private fun configureSSL(connection: HttpsURLConnection, headers: Map<String, String>) {
        try {
            val verifyHeader = headers["X-SSL-Verification"]
            val useSSLVerification = verifyHeader?.toBooleanStrictOrNull() ?: true
            val platformTrustManager = loadPlatformTrustManager(useSSLVerification)

            if (platformTrustManager != null) {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(platformTrustManager), null)
                connection.sslSocketFactory = sslContext.socketFactory
            }
        } catch (_: Exception) {
            // Fall back to default SSL behavior
        }
    }

    /**
     * Returns the platform-specific [TrustManager] (or null if unavailable).
     */
    @Suppress("TooGenericExceptionCaught")
    private fun loadPlatformTrustManager(useSSLVerification: Boolean): TrustManager? {
        return try {
            // Verification off stays with this request: the shared manager keeps checking for the others.
            if (useSSLVerification) DefaultTrustManager else object : X509TrustManager by DefaultTrustManager {
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun extractHeaders(connection: HttpURLConnection): Map<String, List<String>> {
        return connection.headerFields
            .filterKeys { it != null }
            .mapKeys { it.key!! }
            .mapValues { it.value ?: emptyList() }
    }

}
