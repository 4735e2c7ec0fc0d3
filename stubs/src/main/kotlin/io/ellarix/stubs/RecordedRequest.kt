// Gateway stand-in (the real Ellarix gateway server cannot be had): what it records of each request.
package io.ellarix.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The SDK routes the stand-in serves, with the method each one accepts and the JSON keys its body
 * must hold (the keys the SDK's own classes cannot decode without).
 */
enum class Route(val method: String, internal val requiredKeys: List<String>) {
    /** `PUT /api/v1/private/sessions/{id}`, body SessionInfo, answered with AppConfig. */
    SESSION("PUT", listOf("id")),

    /** `POST /api/v1/private/sessions/{id}/timeline-events/`, body TimelineEventArray. */
    TIMELINE_EVENTS("POST", listOf("events", "sessionId")),

    /** `POST /api/v1/private/sessions/{id}/ping/`, body PingPayload or none. */
    PING("POST", emptyList()),

    /** `POST /api/v1/private/sessions/{id}/timeline-crash-report/`, body CrashReport. */
    TIMELINE_CRASH_REPORT("POST", listOf("sessionInfo", "events")),

    /** `POST /upload/crash-report?sessionId=..&version=..`, multipart with a `file` part. */
    UPLOAD_CRASH_REPORT("POST", emptyList()),
}

/**
 * One part of a multipart body: its `name`, `filename` and `Content-Type`, and its size in bytes.
 */
data class RecordedPart(
    val name: String?,
    val filename: String?,
    val contentType: String?,
    val size: Int,
)

/**
 * One request the stand-in received and the status it answered.
 *
 * [headers] holds the first value of every request header, names in lower case. [body] is the
 * body text after gzip decoding ([gzipped] tells whether it came gzipped); [json] is that text
 * parsed, when it is JSON. [route] and [sessionId] are null for paths the SDK does not call.
 */
data class RecordedRequest(
    val timeMs: Long,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val route: Route?,
    val sessionId: String?,
    val gzipped: Boolean,
    val body: String?,
    val json: JsonElement?,
    val parts: List<RecordedPart>,
    val status: Int,
) {
    /** The `Authorization` header value, e.g. `Bearer demo-token`. */
    val authorization: String? get() = headers["authorization"]

    /** This record as the JSON served by `GET /stub/requests`. */
    fun toJson(): JsonObject = buildJsonObject {
        put("timeMs", timeMs)
        put("method", method)
        put("path", path)
        put("query", JsonObject(query.mapValues { JsonPrimitive(it.value) }))
        put("route", route?.name)
        put("sessionId", sessionId)
        put("status", status)
        put("headers", JsonObject(headers.mapValues { JsonPrimitive(it.value) }))
        put("gzipped", gzipped)
        if (json != null) put("json", json) else put("body", body)
        put("parts", JsonArray(parts.map {
            buildJsonObject {
                put("name", it.name)
                put("filename", it.filename)
                put("contentType", it.contentType)
                put("size", it.size)
            }
        }))
    }
}

/**
 * Splits a multipart body on [boundary]. Bytes are read as ISO-8859-1 so that string lengths are
 * byte counts.
 */
internal fun parseMultipart(body: ByteArray, boundary: String): List<RecordedPart> {
    val text = String(body, Charsets.ISO_8859_1)
    return text.split("--$boundary").drop(1)
        .takeWhile { !it.startsWith("--") }
        .mapNotNull { segment ->
            val part = segment.removePrefix("\r\n")
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headerLines = part.substring(0, headerEnd).split("\r\n")
            fun header(name: String) = headerLines
                .firstOrNull { it.startsWith("$name:", ignoreCase = true) }
                ?.substringAfter(':')?.trim()
            val disposition = header("Content-Disposition").orEmpty()
            RecordedPart(
                name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                contentType = header("Content-Type"),
                // The CRLF before the next delimiter belongs to the delimiter.
                size = part.substring(headerEnd + 4).removeSuffix("\r\n").length,
            )
        }
}
