/*
 * Serializable timeline event content with one required timeInMs value.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * timeInMs has no default, so decoding needs it.
 */
@EllarixInternalApi
@Serializable
@SerialName("KOIN_START")
class KoinStart(override val timeInMs: Double) : AbstractEventContent()
