/*
 * Serializable timeline event content holding an Android activity's name and state string, plus an
 * optional time in milliseconds that defaults to null.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The serial name "ANDROID_ACTIVITY" identifies this subtype in polymorphic JSON.
 */
@EllarixInternalApi
@Serializable
@SerialName("ANDROID_ACTIVITY")
@JsonClassDiscriminator("eventType")
public class AndroidActivity(
    public val name: String,
    public val state: String,
    override val timeInMs: Double? = null
): AbstractEventContent()
