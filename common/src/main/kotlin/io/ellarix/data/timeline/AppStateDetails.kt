/*
 * Serializable details that an AppState event can carry; every field defaults to null, so any of
 * them may be missing from the input.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName keys fix the serialized form, so renaming a property does not change it.
 */
@EllarixInternalApi
@Serializable
data class AppStateDetails(
    @SerialName("source")
    val source: String? = null,
    @SerialName("visibleCount")
    val visibleCount: Int? = null,
    @SerialName("interactiveCount")
    val interactiveCount: Int? = null
)
