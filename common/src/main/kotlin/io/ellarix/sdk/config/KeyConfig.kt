/*
 * Mutable holder for an optional API key, version string and version code; every field starts
 * null.
 */
package io.ellarix.sdk.config

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
class KeyConfig(
    var apiKey: String? = null,
    var version: String? = null,
    var versionCode: Long? = null,
)
