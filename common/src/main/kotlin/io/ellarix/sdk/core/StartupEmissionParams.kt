package io.ellarix.sdk.core

import io.ellarix.data.timeline.StartupLaunchSource
import io.ellarix.data.timeline.StartupReason
import io.ellarix.data.timeline.StartupType

/** Duration-and-identity parameters carried into emission. */
internal data class StartupEmissionParams(
    val processStartMs: Double,
    val firstFrameMs: Double,
    val durationMs: Double,
    val launchSource: StartupLaunchSource?,
    val type: StartupType,
    val startReason: StartupReason?,
    val launchAnchorMonotonicMs: Double?,
    val rawStartTypeCode: Int?,
    val rawStartReasonCode: Int?,
    val bootImportance: Int?,
)
