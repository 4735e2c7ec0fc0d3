/*
 * Event levels, serializable with kotlinx.serialization; each @SerialName repeats the constant's
 * name, so renaming a constant keeps its encoded value.
 */
package io.ellarix.data.event

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EllarixInternalApi
enum class EventLevel {
    @SerialName("DEBUG")
    DEBUG,

    @SerialName("INFO")
    INFO,

    @SerialName("WARN")
    WARN,

    @SerialName("ERROR")
    ERROR,

    @SerialName("NONE")
    NONE
}
