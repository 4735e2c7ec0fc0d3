package io.ellarix.sdk.core

import io.ellarix.data.timeline.StartupReason
import io.ellarix.data.timeline.StartupType

/**
 * Decoded OS startup information: the raw startup type and reason codes plus
 * their mapped [StartupType] and [StartupReason].
 */
data class OsStartupVerdict(
    val type: StartupType?,
    val reason: StartupReason,
    val rawTypeCode: Int,
    val rawReasonCode: Int,
    val durationMs: Double?
)
