package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every kind of UI interaction carried by a [UiInteraction] timeline item.
 *
 * [wireName] is the serialized (snake_case) name. [fromWireName] is the
 * tolerant lookup — unknown names yield `null`.
 */
@EllarixInternalApi
@Serializable
public enum class UiInteractionKind(public val wireName: String) {
    /**
     * Each SerialName must equal its constructor wireName: serialization reads the annotation,
     * while fromWireName and toString read wireName.
     */
    @SerialName("scroll_settled")
    SCROLL_SETTLED("scroll_settled"),

    @SerialName("ime_shown")
    IME_SHOWN("ime_shown"),

    @SerialName("ime_hidden")
    IME_HIDDEN("ime_hidden");

    override fun toString(): String = wireName

    companion object {
        /**
         * Exact, case-sensitive match, so "IME_SHOWN" yields null, not IME_SHOWN.
         */
        public fun fromWireName(wireName: String): UiInteractionKind? =
            entries.firstOrNull { it.wireName == wireName }
    }
}
