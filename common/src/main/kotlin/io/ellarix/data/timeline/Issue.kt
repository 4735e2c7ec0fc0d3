/*
 * Serializable timeline content for an SDK issue: an optional time and level, plus a title and
 * description that are empty unless given.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.event.EventLevel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * In JSON, this subtype is tagged "SDK_ISSUE" under the "eventType" key.
 */
@OptIn(EllarixInternalApi::class)
@Serializable
@SerialName("SDK_ISSUE")
@EllarixInternalApi
@JsonClassDiscriminator("eventType")
class Issue(
    override val timeInMs: Double? = null,
    val level: EventLevel? = null,
    val issueTitle: String = "",
    val issueDescription: String = "",
) : AbstractEventContent()
