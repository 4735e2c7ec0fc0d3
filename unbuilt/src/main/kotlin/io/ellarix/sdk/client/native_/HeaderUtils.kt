package io.ellarix.sdk.client.native_

import io.ellarix.data.web.Headers

/**
 * Returns the values of the first header whose name matches [key], ignoring case.
 */
fun Map<String, List<String>>.getHeaderCaseInsensitive(key: String): List<String>? =
    entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value

/**
 * Builds the standard headers map for API requests
 */
internal fun buildHeaders(
    apiToken: String,
    sdkVersion: String,
    additionalHeaders: Map<String, String> = emptyMap()
): Map<String, String> = buildMap {
    put("Authorization", "Bearer $apiToken")
    put("Content-Type", "application/json")
    put(Headers.SDK_OLD_VERSION, sdkVersion)
    put(Headers.SDK_VERSION, sdkVersion)
    // Added last so callers override defaults: a "Content-Type" entry replaces the JSON one. Keys
    // are case-sensitive, so "content-type" would add a second header.
    putAll(additionalHeaders)
}
