package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.StartupLaunchSource
import io.ellarix.data.timeline.StartupReason
import io.ellarix.data.timeline.StartupType

/**
 * Startup metadata captured for one app launch, with optional launch details.
 */
@EllarixInternalApi
data class CapturedStartup(
    val id: String,
    val order: Long,
    val date: String,
    val thread: String,
    val processStartMs: Double,
    val firstFrameMs: Double,
    val durationMs: Double,
    val launchSource: StartupLaunchSource? = null,
    val type: StartupType? = null,
    val startReason: StartupReason? = null,
    val launchAnchorMonotonicMs: Double? = null,
    val rawStartTypeCode: Int? = null,
    val rawStartReasonCode: Int? = null,
    val bootImportance: Int? = null,
)
