package io.ellarix.sdk.http

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Result of a single HTTP request. `parseBody` returns `null` when there
 * is no body.
 */
@EllarixInternalApi
data class RequestResult<T>(
    val status: HttpStatus,
    val body: String? = null,
    val headers: Map<String, List<String>> = emptyMap(),
) {
    /**
     * Only a null body yields null; a body that does not decode as T throws from decodeFromString.
     */
    inline fun <reified T> parseBody(json: Json): T? {
        return body?.let {
            return json.decodeFromString(it)
        }
    }

    /** Case-insensitive lookup of the first value of header [h]. */
    fun headerValue(h: String): String? =
        headers.entries.firstOrNull { it.key.equals(h, ignoreCase = true) }
            ?.value?.firstOrNull()

    /** All values of header [h], matched by exact key. */
    fun headerValues(h: String): List<String>? =
        headers[h]
}
