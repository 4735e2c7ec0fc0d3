/*
 * Immutable value pairing an app key with an SDK version string.
 */
package io.ellarix.sdk.data

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
data class AppInfo(
    val appKey: String,
    val sdkVersion: String
)
