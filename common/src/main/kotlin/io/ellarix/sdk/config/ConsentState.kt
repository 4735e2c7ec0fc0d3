/*
 * Serializable enum of user consent states, each encoded under its lowercase name.
 */
package io.ellarix.sdk.config

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Holds the User Consent State
 */
@OptIn(EllarixInternalApi::class)
@Serializable
@EllarixInternalApi
enum class ConsentState {
    @SerialName("disabled")
    DISABLED,
    @SerialName("pending")
    PENDING,
    @SerialName("granted")
    GRANTED,
    /**
     * Blocks transmission, as does PENDING; DISABLED and GRANTED allow it.
     */
    @SerialName("not_granted")
    NOT_GRANTED
}
