package io.ellarix.data.json

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.TimelineEvent
import kotlinx.serialization.Serializable

/**
 * A payload with no "connected" field decodes with connected set to true.
 */
@Serializable
@EllarixInternalApi
data class Ba(
    val session: NeSs,
    val lastEvents: List<TimelineEvent>,
    val connected: Boolean = true
)
