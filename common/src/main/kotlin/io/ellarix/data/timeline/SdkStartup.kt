/*
 * Holds one app-startup timeline event: process start, first frame and duration in milliseconds,
 * plus optional launch source, startup type, reason, raw integer codes, importance and event time.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * In JSON this class is named SDK_STARTUP, and any parameter with a default may be missing from
 * the input.
 */
@Serializable
@SerialName("SDK_STARTUP")
@EllarixInternalApi
@JsonClassDiscriminator("eventType")
class SdkStartup(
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
    override val timeInMs: Double? = null
) : AbstractEventContent()
