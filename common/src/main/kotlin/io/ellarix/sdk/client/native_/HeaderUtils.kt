package io.ellarix.sdk.client.native_

/**
 * Case-insensitive header lookup utility for HTTP response headers.
 *
 * Header name casing can differ between HTTP clients, so lookups compare keys
 * ignoring case.
 *
 * Example usage:
 * ```kotlin
 * val headers = mapOf("Content-Type" to listOf("application/json"))
 * val contentType = headers.getHeaderCaseInsensitive("content-type") // Works!
 * ```
 */
fun Map<String, List<String>>.getHeaderCaseInsensitive(key: String): List<String>? =
    entries.find { it.key.equals(key, ignoreCase = true) }?.value

/**
 * Standard header keys used in Ellarix API requests.
 */
internal object HeaderKeys {
    const val AUTHORIZATION = "Authorization"
    const val CONTENT_TYPE = "Content-Type"
    const val SDK_VERSION = "X-Ellarix-SDK-Version"
    const val BUILD_ID = "X-Ellarix-Build-Id"
}

/**
 * Media types for Content-Type headers.
 */
internal object MediaTypes {
    const val JSON = "application/json"
    const val MULTIPART_PREFIX = "multipart/"
}

/**
 * Builds standard Ellarix API headers.
 *
 * @param apiToken The API authentication token
 * @param sdkVersion The SDK version string
 * @param buildId Optional build identifier, added only when not blank
 * @param additionalHeaders Extra headers specific to the request type
 * @return Map of headers ready for HTTP request
 */
fun buildHeaders(
    apiToken: String,
    sdkVersion: String,
    buildId: String? = null,
    additionalHeaders: Map<String, String> = emptyMap()
): Map<String, String> = buildMap {
    put(HeaderKeys.AUTHORIZATION, "Bearer $apiToken")
    put(HeaderKeys.CONTENT_TYPE, MediaTypes.JSON)
    put(HeaderKeys.SDK_VERSION, sdkVersion)
    // Null, empty or whitespace-only ids leave the header out.
    if (!buildId.isNullOrBlank()) {
        put(HeaderKeys.BUILD_ID, buildId)
    }
    // Added last so a caller's header replaces a default with the exact same key, e.g. a multipart
    // Content-Type. A key differing only in case, like "content-type", is added as a second entry
    // instead.
    putAll(additionalHeaders)
}

/**
 * Checks if the request should use multipart boundary handling,
 * based on a Content-Type header starting with "multipart/".
 */
internal fun Map<String, String>.isMultipartRequest(): Boolean {
    // If several keys match ignoring case, the first in iteration order is used.
    val contentType = entries.find { it.key.equals(HeaderKeys.CONTENT_TYPE, ignoreCase = true) }?.value
    // A missing Content-Type yields false rather than null.
    return contentType?.startsWith(MediaTypes.MULTIPART_PREFIX, ignoreCase = true) == true
}
