/*
 * Event content that carries a tag and an optional stack trace, and is named SDK_TRACE when
 * serialized polymorphically.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes to time 0.0 and a blank tag.
 */
@Serializable
@SerialName("SDK_TRACE")
@EllarixInternalApi
class Trace(
    override val timeInMs: Double? = 0.0,
    val tag: String = "",
    val stackTrace: String? = null
) : AbstractEventContent()
