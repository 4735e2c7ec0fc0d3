/*
 * Carries session and device details as a kotlinx.serialization class whose properties map to
 * fixed JSON keys.
 */
package io.ellarix.data.json

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only buildId and isMinified default to null, so JSON without those keys still decodes; every
 * other key must be present.
 */
@EllarixInternalApi
@Serializable
data class SessionInfo(
    @SerialName("id") val id: String,
    @SerialName("deviceOs") val deviceOs: String,
    @SerialName("deviceOsVersion") val deviceOsVersion: String,
    @SerialName("deviceName") val deviceName: String,
    // device manufacturer
    @SerialName("deviceMan") val deviceMan: String,
    @SerialName("versionName") val versionName: String,
    @SerialName("versionCode") val versionCode: Long,
    @SerialName("refreshInterval") val refreshInterval: Long,
    @SerialName("sdkVersion") val sdkVersion: String,
    @SerialName("buildId") val buildId: String? = null,
    @SerialName("isMinified") val isMinified: Boolean? = null
)
