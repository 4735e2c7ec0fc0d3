/*
 * Serializable record of an application's identifiers and key credentials; the optional fields
 * default to null when missing from the input.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

/**
 * isDefault is read and written through its own serializer instead of the plain Boolean one.
 */
@EllarixInternalApi
@Serializable
data class ApplicationConfig(
    val appId: String,
    val applicationPackageName: String? = null,
    val keyId: String,
    val apiKey: String,
    val flavor: String? = null,
    @Serializable(with = TruthyBooleanSerializer::class)
    val isDefault: Boolean? = null
)
