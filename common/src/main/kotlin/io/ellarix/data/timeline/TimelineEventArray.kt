/*
 * Serializable batch holding a session's timeline events, keyed by sessionId, with an optional
 * summary.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only summary has a default, so decoding input without events or sessionId fails.
 */
@Serializable
@EllarixInternalApi
data class TimelineEventArray(@SerialName("summary") val summary: BatchSummary? = null,@SerialName("events") val events: List<TimelineEvent>, @SerialName("sessionId") val sessionId: String)
