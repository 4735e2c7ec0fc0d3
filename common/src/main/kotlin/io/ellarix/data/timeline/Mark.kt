package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Mark record in timeline
 * @property track the track identifier
 * @property label the specific mark label
 * @property monotonicMs the monotonic time in milliseconds
 * @property timeInMs the time in milliseconds
 */

@Serializable
@SerialName("SDK_MARK")
@EllarixInternalApi
internal class Mark(
    @SerialName("track")
    val track: String,
    @SerialName("label")
    val label: String,
    @SerialName("monotonicMs")
    val monotonicMs: Double,
    @SerialName("timeInMs")
    override val timeInMs: Double? = null
) : AbstractEventContent()
