/*
 * Backup of recent timeline events, with optional session info, connection state and local replay
 * tokens.
 */
package io.ellarix.data.json

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.TimelineEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only lastEvents; isConnected is read from the key connected and defaults to true.
 */
@Serializable
@EllarixInternalApi
data class EventsBackup(
    val session: SessionInfo? = null,
    val lastEvents: List<TimelineEvent>,
    @SerialName("connected") val isConnected: Boolean = true,
    @SerialName("localReplayDedupToken") val localReplayDedupToken: String? = null,
    @SerialName("localReplayDeliveredToken") val localReplayDeliveredToken: String? = null,
)
