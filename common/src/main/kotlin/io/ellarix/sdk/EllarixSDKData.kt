/*
 * An immutable value that pairs an API token with a version string.
 */
package io.ellarix.sdk

data class EllarixSDKData(
    val apiToken: String,
    val version: String,
)
