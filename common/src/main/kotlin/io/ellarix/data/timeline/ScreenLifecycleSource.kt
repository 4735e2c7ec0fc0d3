/*
 * Lists where a screen lifecycle payload came from, keeping each entry's serial name, toString
 * text and lookup key equal to one lowercase wire string.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Origin of a [ScreenLifecycle] event payload, serialized by its [wireName].
 */
@EllarixInternalApi
@Serializable
enum class ScreenLifecycleSource(val wireName: String) {
    @SerialName("native") NATIVE("native"),
    @SerialName("derived") DERIVED("derived"),
    @SerialName("observer") OBSERVER("observer");

    override fun toString(): String = wireName

    companion object {
        /**
         * Matches exactly against each entry's wireName, so unknown or differently cased input
         * yields null instead of throwing as valueOf would.
         */
        fun fromWireName(wireName: String): ScreenLifecycleSource? = entries.find { it.wireName == wireName }
    }
}
