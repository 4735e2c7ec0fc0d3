package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.event.EventLevel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property record in timeline
 * @property key the property key
 * @property value  the property value
 * @property timeInMs the time in milliseconds
 * @property level the level of entry
 */
@Serializable
@SerialName("SDK_PROPERTY")
@EllarixInternalApi
internal class Property(
    val key: String,
    val value: String,
    override val timeInMs: Double? = null,
    val level: EventLevel? = null,
) : AbstractEventContent()
