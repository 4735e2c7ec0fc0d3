/*
 * Sealed base for serializable timeline event contents; in JSON the concrete subclass is named by
 * an "eventType" field.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@EllarixInternalApi
@JsonClassDiscriminator("eventType")
sealed class AbstractEventContent{
    /**
     * Each subclass supplies this time; null means none.
     */
    abstract val timeInMs: Double?
}
