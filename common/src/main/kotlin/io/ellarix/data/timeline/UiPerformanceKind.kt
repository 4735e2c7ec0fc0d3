package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every kind of per-screen render-performance finding: [JANK] and
 * [COMPOSITION_METRICS].
 *
 * [wireName] is the serialized (snake_case) name. [fromWireName] is the
 * tolerant lookup — unknown names yield `null`.
 */
@EllarixInternalApi
@Serializable
public enum class UiPerformanceKind(public val wireName: String) {
    /**
     * Keep each SerialName identical to its wireName, or encoded output and fromWireName lookups
     * disagree.
     */
    @SerialName("jank")
    JANK("jank"),

    @SerialName("composition_metrics")
    COMPOSITION_METRICS("composition_metrics");

    /**
     * String templates print the wire form, e.g. "jank" rather than "JANK".
     */
    override fun toString(): String = wireName

    companion object {
        public fun fromWireName(wireName: String): UiPerformanceKind? =
            entries.firstOrNull { it.wireName == wireName }
    }
}
