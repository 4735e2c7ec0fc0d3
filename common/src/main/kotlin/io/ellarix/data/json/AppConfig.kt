/*
 * Serializable app configuration; both event-type sets default to null, so encoded input may omit
 * them.
 */
package io.ellarix.data.json

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

@Serializable
@EllarixInternalApi
data class AppConfig(
    val refreshRate: Int,
    val forceRefresh: Boolean,
    val disabledEventTypes: Set<String>? = null,
    val acceptedEventTypes: Set<String>? = null,
)
