/*
 * Serializable timeline event content for one SDK log entry.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.event.EventLevel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so each may be absent when decoded.
 */
@EllarixInternalApi
@Serializable
@SerialName("SDK_LOG")
class Log(
    override val timeInMs: Double? = null,
    val level: EventLevel? = null,
    val message: String = ""
) : AbstractEventContent()
