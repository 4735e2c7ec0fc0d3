/*
 * Serializable timeline event content holding an Android fragment's name and state string, plus an
 * optional time in milliseconds that defaults to null.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The serial name "ANDROID_FRAGMENT" identifies this subtype in polymorphic JSON.
 */
@EllarixInternalApi
@Serializable
@SerialName("ANDROID_FRAGMENT")
@JsonClassDiscriminator("eventType")
public class AndroidFragment (
    public val name: String,
    public val state: String,
    override val timeInMs: Double? = null
): AbstractEventContent()
