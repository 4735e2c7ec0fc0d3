/*
 * Serializable timeline event content that records a required time in milliseconds.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unlike KoinIndex, timeInMs here is non-null and has no default.
 */
@Serializable
@SerialName("KOIN_MODULES_LOAD")
@EllarixInternalApi
public class KoinModulesLoad(
    override val timeInMs: Double
) : AbstractEventContent()
