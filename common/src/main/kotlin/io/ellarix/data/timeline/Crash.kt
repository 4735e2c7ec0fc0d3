/*
 * Serializable timeline content for a crash: a required stack trace, plus an optional time and
 * active-screen snapshot that default to null.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * In JSON, this subtype is tagged "CRASH" under the "eventType" key.
 */
@OptIn(EllarixInternalApi::class)
@Serializable
@SerialName("CRASH")
@EllarixInternalApi
@JsonClassDiscriminator("eventType")
class Crash(
    val stackTrace: String,
    override val timeInMs: Double? = null,
    @SerialName("activeScreen")
    val activeScreen: ActiveScreenSnapshot? = null
) : AbstractEventContent()
