/*
 * Sends SDK HTTP calls through a lazily created PlatformHttpClient and maps each raw response into
 * a RequestResult. request turns the body into a string (JSON for the three supported model
 * types), adds the standard bearer-token headers, prefixes the environment URL and times the call.
 * uploadFile wraps text content in a single-part multipart form under a random boundary and posts
 * it to the gateway URL with URL-encoded query parameters. The three lateinit fields must be
 * assigned before any call, because clientTag and client read them on first use.
 */
package io.ellarix.sdk.client.native_

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.CrashReport
import io.ellarix.data.json.SessionInfo
import io.ellarix.data.json.RawEventArray
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.http.HttpEngine
import io.ellarix.sdk.http.HttpRequestType
import io.ellarix.sdk.http.HttpStatus
import io.ellarix.sdk.http.RequestResult
import io.ellarix.sdk.logger.InternalLogger
import kotlin.time.measureTimedValue
import kotlinx.serialization.json.Json

/**
 * HttpEngine implementation backed by [PlatformHttpClient].
 */
@EllarixInternalApi
internal class NativeHttpEngine : HttpEngine {

    /**
     * Must be assigned before onInit or any request; clientTag and client capture sessionId and
     * useDebugLogs the first time they are touched.
     */
    lateinit var internalConfig: InternalConfig
    lateinit var logger: InternalLogger
    lateinit var json: Json

    private companion object {
        private const val DEFAULT_TIMEOUT_MS = 30_000
        private const val CRLF = "\r\n"
    }

    /**
     * Computed once, so a sessionId change after the first log line does not show in later tags.
     */
    private val clientTag: String by lazy { "HttpClient[${internalConfig.sessionId}]" }

    /**
     * The debug hook is installed only if useDebugLogs is true when the client is first built;
     * toggling it later has no effect.
     */
    private val client: PlatformHttpClient by lazy {
        PlatformHttpClient().apply {
            if (internalConfig.useDebugLogs) {
                logger = { message -> this@NativeHttpEngine.logger.d("$clientTag | $message") }
            }
        }
    }

    override fun onInit() {
        logger.i("HttpEngine - NativeHttpEngine")
    }

    override suspend fun <T> request(
        type: HttpRequestType,
        url: String,
        body: Any?
    ): RequestResult<T> {
        // Precondition: a token session must exist, otherwise an IllegalStateException is thrown;
        // environment must also be non-null or the next lines throw.
        if (internalConfig.apiTokenSession == null) error("no session setup")
        val session = internalConfig.apiTokenSession!!
        val callUrl = "${internalConfig.environment!!.url}$url"
        logger.d("$clientTag -> $url")

        // Content-Type is application/json even when the body is null.
        val headers = buildHeaders(session.apiToken, session.sdkVersion)

        // A String body is sent verbatim with no JSON quoting; any other non-null type outside the
        // three models fails before a request is made.
        val rawBody: String? = when (body) {
            null -> null
            is String -> body
            is SessionInfo -> json.encodeToString(SessionInfo.serializer(), body)
            is RawEventArray -> json.encodeToString(RawEventArray.serializer(), body)
            is CrashReport -> json.encodeToString(CrashReport.serializer(), body)
            else -> error(
                "Unsupported body type: ${body::class.simpleName}. " +
                    "Body must be String, SessionInfo, RawEventArray, or CrashReport"
            )
        }

        val (result, duration) = measureTimedValue {
            client.execute(
                method = type.toHttpMethod(),
                url = callUrl,
                headers = headers,
                body = rawBody,
                timeout = DEFAULT_TIMEOUT_MS
            )
        }

        // Only the relative path is logged, not the host.
        logger.d("$clientTag <- $url - [${result.statusCode}] in ${duration.inWholeMilliseconds} ms")

        return result.toRequestResult()
    }

    override suspend fun <T> uploadFile(
        content: String,
        url: String,
        params: Map<String, String>
    ): RequestResult<T> {
        // Same session precondition as request, followed by a non-empty content check, both before
        // any network work.
        val session = internalConfig.apiTokenSession ?: error("no session setup")

        require(content.isNotEmpty()) { "Upload content cannot be empty" }

        // Each key and value is escaped, so {"a b": "x"} yields "?a%20b=x"; order follows map
        // iteration, and an empty map adds nothing.
        val queryString = if (params.isNotEmpty()) {
            "?" + params.entries.joinToString("&") { (k, v) ->
                "${k.urlEncode()}=${v.urlEncode()}"
            }
        } else ""
        // Uploads go to iosGatewayUrl rather than the url used by request.
        val callUrl = "${internalConfig.environment!!.iosGatewayUrl}$url$queryString"
        logger.d("$clientTag -> uploadFile to $callUrl")

        // A fresh boundary per call; it appears both in the body delimiters and in the
        // Content-Type header.
        val boundary = "Boundary-${generateBoundaryId()}"
        // One part named "file", blank line, raw content, then the closing delimiter with trailing
        // "--".
        val multipartBody = buildString {
            append("--$boundary$CRLF")
            append("Content-Disposition: form-data; name=\"file\"; filename=\"crash-report.txt\"$CRLF")
            append("Content-Type: text/plain$CRLF")
            append(CRLF)
            append(content)
            append("${CRLF}--$boundary--$CRLF")
        }

        // additionalHeaders are applied after the defaults, so this multipart Content-Type
        // replaces application/json.
        val headers = buildHeaders(
            apiToken = session.apiToken,
            sdkVersion = session.sdkVersion,
            additionalHeaders = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary")
        )

        val (result, duration) = measureTimedValue {
            client.execute(
                method = "POST",
                url = callUrl,
                headers = headers,
                body = multipartBody,
                timeout = DEFAULT_TIMEOUT_MS
            )
        }

        logger.d("$clientTag <- uploadFile - [${result.statusCode}] in ${duration.inWholeMilliseconds} ms")

        return result.toRequestResult()
    }

    // --- URL encoding ---

    private fun String.urlEncode(): String = buildString {
        // Goes over the whole string's UTF-8 bytes, so a character outside the basic plane gives its
        // own four bytes.
        for (byte in this@urlEncode.encodeToByteArray()) {
            // Byte is signed, so mask to 0..255 first (-61 becomes C3); every byte of a non-ASCII
            // character is 128 or more.
            val char = byte.toInt().and(0xFF).toChar()
            // && binds tighter than ||, so only ASCII letters and digits plus "-_.~" pass; a space
            // becomes "%20" and "é" (bytes C3 A9) becomes "%C3%A9".
            when {
                char < '\u0080' && char.isLetterOrDigit() || char in "-_.~" -> append(char)
                else -> {
                    // ASCII letters and digits are kept as is; other bytes are escaped, padded so
                    // 0x0A gives "0A".
                    append('%')
                    append(char.code.toString(16).uppercase().padStart(2, '0'))
                }
            }
        }
    }

    // --- Multipart boundary generation (UUID-like format) ---

    private fun generateBoundaryId(): String {
        // Produces 32 hex digits with hyphens inserted before positions 8, 12, 16 and 20, giving
        // an 8-4-4-4-12 layout of 36 characters.
        val chars = "0123456789abcdef"
        return buildString {
            repeat(32) { i ->
                if (i == 8 || i == 12 || i == 16 || i == 20) append('-')
                append(chars.random())
            }
        }
    }

    // --- Mapping helpers ---

    private fun HttpRequestType.toHttpMethod(): String = when (this) {
        // The when is exhaustive over the enum, so adding a request type forces an update here.
        HttpRequestType.PUT -> "PUT"
        HttpRequestType.POST -> "POST"
    }

    /**
     * No status check happens here: a non-2xx code is still returned as a RequestResult, with body
     * and headers passed through unchanged.
     */
    private fun <T> RawHttpResponse.toRequestResult(): RequestResult<T> = RequestResult(
        status = HttpStatus(this.statusCode),
        body = this.body,
        header = this.headers
    )
}
