/*
 * Holds an API key together with a version string; plain data.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
data class KeyValue(
    val version: String,
    val apiKey: String
)
