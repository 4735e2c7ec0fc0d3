/*
 * Serializable timeline event content that holds a list of index strings.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * timeInMs defaults to null, so the timing may be left out.
 */
@Serializable
@SerialName("KOIN_INDEX")
@EllarixInternalApi
public class KoinIndex(
    public val indexList: List<String>,
    override val timeInMs: Double? = null
) : AbstractEventContent()
