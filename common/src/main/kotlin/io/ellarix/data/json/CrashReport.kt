/*
 * Serializable pairing of a session's info with its timeline events, stored under the JSON keys
 * sessionInfo and events.
 */
package io.ellarix.data.json

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.TimelineEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EllarixInternalApi
data class CrashReport(
    @SerialName("sessionInfo") val sessionInfo: SessionInfo,
    @SerialName("events") val events: List<TimelineEvent>
)
