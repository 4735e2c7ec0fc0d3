package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event content carrying the new foreground/background state of the app,
 * optionally with the previous state and extra details.
 */
@EllarixInternalApi
@Serializable
@SerialName("APP_STATE")
class AppState(
    @SerialName("state")
    val state: Value,
    @SerialName("previousState")
    val previousState: Value? = null,
    @SerialName("details")
    val details: AppStateDetails? = null,
    @SerialName("timeInMs")
    override val timeInMs: Double? = null
) : AbstractEventContent() {

    /**
     * The lowercase serial names are what go on the wire, so Kotlin constants can be renamed
     * freely, but changing a serial name changes the encoded value.
     */
    @Serializable
    enum class Value {
        @SerialName("foreground") FOREGROUND,
        @SerialName("background") BACKGROUND
    }
}
