/*
 * Categories a timeline event can belong to. Each SerialName equals its constant name, so the
 * serialized form stays fixed even if a constant is renamed.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@EllarixInternalApi
@Serializable
enum class TimelineCategory {
    @SerialName("KOIN") KOIN,
    @SerialName("COMPOSE") COMPOSE,
    @SerialName("ANDROID") ANDROID,
    @SerialName("SCREEN") SCREEN,
    @SerialName("ERROR") ERROR,
    @SerialName("SDK") SDK,
    @SerialName("LIFECYCLE") LIFECYCLE
}
