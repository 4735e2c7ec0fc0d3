/*
 * Serializable timeline event content with a required time in milliseconds.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Has the same shape as KoinModulesLoad; only the serial name tells them apart.
 */
@Serializable
@SerialName("KOIN_POST_START")
@EllarixInternalApi
public class KoinPostStart(
    override val timeInMs: Double
) : AbstractEventContent()
