/*
 * Turns SDK requests into HTTP calls on a platform client. `request` serializes one of a fixed set
 * of body types to JSON and sends it by POST or PUT to the environment URL, with headers that
 * carry a build id taken from the payload or the registry. `uploadFile` wraps text in a
 * single-part multipart form and POSTs it to the environment's gateway URL with percent-encoded
 * query parameters. Both paths time the call, log the status and duration, and wrap the raw
 * response in a `RequestResult`. The three lateinit properties must be set before first use,
 * because the lazy tag and client read them.
 */
package io.ellarix.sdk.client.native_

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.CrashReport
import io.ellarix.data.json.SessionInfo
import io.ellarix.data.ping.PingPayload
import io.ellarix.data.timeline.TimelineEventArray
import io.ellarix.sdk.EllarixConfigRegistry
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.http.HttpEngine
import io.ellarix.sdk.http.HttpRequestType
import io.ellarix.sdk.http.HttpStatus
import io.ellarix.sdk.http.RequestResult
import io.ellarix.sdk.logger.InternalLogger
import kotlinx.serialization.json.Json
import kotlin.time.measureTimedValue

/**
 * Extract the buildId from a request body so it can be stamped as an HTTP header without
 * decoding the serialized payload. Blank build ids yield null.
 */
internal fun payloadBuildId(body: Any?): String? = when (body) {
    is SessionInfo -> body.buildId
    is CrashReport -> body.sessionInfo.buildId
    is TimelineEventArray -> null
    is PingPayload -> null
    else -> null
}?.takeIf { it.isNotBlank() }

@EllarixInternalApi
class NativeHttpEngine : HttpEngine {

    private companion object {
        private const val DEFAULT_TIMEOUT_MS = 30_000
        private const val CRLF = "\r\n"
        private const val BYTE_UNSIGNED_MASK = 0xFF
        private const val BOUNDARY_HEX_LENGTH = 32
        private const val BOUNDARY_HYPHEN_POS_1 = 8
        private const val BOUNDARY_HYPHEN_POS_2 = 12
        private const val BOUNDARY_HYPHEN_POS_3 = 16
        private const val BOUNDARY_HYPHEN_POS_4 = 20
    }

    /**
     * Reading any of these before assignment throws; `onInit` already needs `logger` to be set.
     */
    override lateinit var internalConfig: InternalConfig
    override lateinit var logger: InternalLogger
    override lateinit var json: Json

    /**
     * Built once, on first use, so a session id set later never shows in the tag.
     */
    private val clientTag by lazy { "HttpClient[${internalConfig.sessionId ?: "no-session"}]" }

    /**
     * Debug logging is attached only if `useDebugLogs` is true when the client is first touched.
     */
    private val client: PlatformHttpClient by lazy {
        PlatformHttpClient().apply {
            if (internalConfig.useDebugLogs) {
                logger = { msg -> this@NativeHttpEngine.logger.d("$clientTag | $msg") }
            }
        }
    }

    override fun onInit() {
        logger.i("HttpEngine - NativeHttpEngine")
    }

    override suspend fun <T> request(type: HttpRequestType, url: String, body: Any?): RequestResult<T> {
        // A missing session or environment throws `IllegalStateException` before any network work.
        val session = internalConfig.apiTokenSession ?: error("no session setup")
        val environment = internalConfig.environment ?: error("no environment configured")
        // Plain concatenation with no separator added, so the base URL and the path must join
        // cleanly.
        val callUrl = environment.url + url

        logger.d("$clientTag -> $url")

        // A non-blank build id carried by the payload wins over the registry value.
        val buildId = payloadBuildId(body) ?: EllarixConfigRegistry.buildId
        val headers = buildHeaders(session.apiToken, session.sdkVersion, buildId)
        // A String is sent as it stands, while any other unlisted type throws instead of being
        // sent.
        val bodyString = when (body) {
            null -> null
            is String -> body
            is SessionInfo -> json.encodeToString(SessionInfo.serializer(), body)
            is TimelineEventArray -> json.encodeToString(TimelineEventArray.serializer(), body)
            is CrashReport -> json.encodeToString(CrashReport.serializer(), body)
            is PingPayload -> json.encodeToString(PingPayload.serializer(), body)
            else -> error(
                "Unsupported body type: ${body::class.simpleName ?: "Unknown"}. " +
                        "Body must be String, SessionInfo, TimelineEventArray, CrashReport, or PingPayload"
            )
        }

        val httpMethod = toHttpMethod(type)
        // The duration is only logged; it plays no part in the result.
        val (response, duration) = measureTimedValue {
            client.execute(httpMethod, callUrl, headers, body = bodyString, timeout = DEFAULT_TIMEOUT_MS)
        }

        logger.d("$clientTag <- $url - [${response.statusCode}] in ${duration.inWholeMilliseconds} ms")

        return toRequestResult(response)
    }

    override suspend fun <T> uploadFile(content: String, url: String, params: Map<String, String>): RequestResult<T> {
        val session = internalConfig.apiTokenSession ?: error("no session setup")
        // Checked after the session, so a missing session is reported first even for empty
        // content.
        require(content.isNotEmpty()) { "Upload content cannot be empty" }

        // For example, {"a b": "x/y"} becomes "?a%20b=x%2Fy".
        val queryParams = if (params.isNotEmpty()) {
            "?" + params.entries.joinToString("&") { (k, v) -> "${k.urlEncode()}=${v.urlEncode()}" }
        } else ""

        val environment = internalConfig.environment ?: error("no environment configured")
        val gatewayUrl = environment.iosGatewayUrl ?: error("no iosGatewayUrl configured for environment")
        val callUrl = "$gatewayUrl$url$queryParams"

        logger.d("$clientTag -> uploadFile to $callUrl")

        // A random 36-character id (32 hex digits and 4 hyphens) makes it unlikely that the
        // content contains the delimiter.
        val boundary = "Boundary-${generateBoundaryId()}"
        val multipartBody = buildString {
            append("--$boundary$CRLF")
            append("Content-Disposition: form-data; name=\"file\"; filename=\"crash-report.txt\"$CRLF")
            append("Content-Type: text/plain$CRLF")
            append(CRLF)
            append(content)
            // The CRLF before the closing delimiter belongs to the delimiter, not to the content,
            // and the trailing "--" ends the form.
            append("$CRLF--$boundary--$CRLF")
        }

        // Always uses the registry build id, because the plain-text content gives none.
        val headers = buildHeaders(
            apiToken = session.apiToken,
            sdkVersion = session.sdkVersion,
            buildId = EllarixConfigRegistry.buildId,
            additionalHeaders = mapOf(HeaderKeys.CONTENT_TYPE to "multipart/form-data; boundary=$boundary"),
        )

        val (response, duration) = measureTimedValue {
            client.execute("POST", callUrl, headers, body = multipartBody, timeout = DEFAULT_TIMEOUT_MS)
        }

        logger.d("$clientTag <- uploadFile - [${response.statusCode}] in ${duration.inWholeMilliseconds} ms")

        return toRequestResult(response)
    }

    // Percent-encodes every character except ASCII letters, digits and "-_.~"
    private fun String.urlEncode(): String = buildString {
        // Goes over the whole string's UTF-8 bytes, so a character outside the basic plane gives its
        // own four bytes.
        for (byte in this@urlEncode.encodeToByteArray()) {
            // Byte is signed, so the mask turns 0xC3 (-61) into 195, giving "C3" rather than a
            // negative value; every byte of a non-ASCII character is 128 or more.
            val c = (byte.toInt() and BYTE_UNSIGNED_MASK).toChar()
            when {
                c < '\u0080' && c.isLetterOrDigit() || c in "-_.~" -> append(c)
                else -> {
                    // Bytes below 16 need padding: 0x0A gives "A", which becomes "%0A".
                    val hex = c.code.toString(16).uppercase()
                    append("%${hex.padStart(2, '0')}")
                }
            }
        }
    }

    // Random hex id with hyphens inserted before the given positions
    private fun generateBoundaryId(): String {
        val chars = "0123456789abcdef"
        val hyphenPositions = setOf(
            BOUNDARY_HYPHEN_POS_1,
            BOUNDARY_HYPHEN_POS_2,
            BOUNDARY_HYPHEN_POS_3,
            BOUNDARY_HYPHEN_POS_4,
        )
        return buildString {
            // Hyphens go in before indexes 8, 12, 16 and 20, which gives the 8-4-4-4-12 grouping.
            for (i in 0 until BOUNDARY_HEX_LENGTH) {
                if (i in hyphenPositions) append('-')
                append(chars.random())
            }
        }
    }

    /**
     * This when has no else branch, so a new request type fails to compile until it is mapped
     * here.
     */
    private fun toHttpMethod(type: HttpRequestType): String = when (type) {
        HttpRequestType.POST -> "POST"
        HttpRequestType.PUT -> "PUT"
    }

    /**
     * The status is not checked here, so non-2xx responses come back as results rather than being
     * thrown.
     */
    private fun <T> toRequestResult(response: RawHttpResponse): RequestResult<T> {
        return RequestResult(
            status = HttpStatus(response.statusCode),
            body = response.body,
            headers = response.headers,
        )
    }
}
