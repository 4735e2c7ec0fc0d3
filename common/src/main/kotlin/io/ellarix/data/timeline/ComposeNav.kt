/*
 * Carries a name and state string, with an optional time in milliseconds, as event content
 * serialized under the name COMPOSE_NAV.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("COMPOSE_NAV")
@EllarixInternalApi
class ComposeNav(
    val name: String,
    val state: String,
    override val timeInMs: Double? = null
) : AbstractEventContent()
