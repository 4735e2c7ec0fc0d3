/*
 * Startup kinds, written as the strings "cold", "warm" or "hot" through their SerialName
 * annotations.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@EllarixInternalApi
@Serializable
enum class StartupType {
    @SerialName("cold") COLD,
    @SerialName("warm") WARM,
    @SerialName("hot") HOT
}
