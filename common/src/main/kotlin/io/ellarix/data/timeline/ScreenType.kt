package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kind of a tracked screen.
 *
 *  - [ACTIVITY], [FRAGMENT] — native Android screens.
 *  - [COMPOSE], [COMPOSE_NAV2], [COMPOSE_NAV3] — Compose screens.
 *
 * Each entry's [wireName] matches its serial name.
 */
@EllarixInternalApi
@Serializable
public enum class ScreenType(public val wireName: String) {

    /**
     * Keep each serial name equal to its constructor argument: [fromWireName] and [toString] use
     * the argument, while serialization uses the annotation.
     */
    @SerialName("activity")
    ACTIVITY("activity"),

    @SerialName("fragment")
    FRAGMENT("fragment"),

    @SerialName("compose")
    COMPOSE("compose"),

    @SerialName("compose_nav2")
    COMPOSE_NAV2("compose_nav2"),

    @SerialName("compose_nav3")
    COMPOSE_NAV3("compose_nav3");

    override fun toString(): String = wireName

    /**
     * The scan is exact and case-sensitive, so a name such as "Compose" gives null.
     */
    public companion object {
        /**
         * Returns the entry whose [wireName] equals [wireName], or `null` if none does.
         */
        public fun fromWireName(wireName: String): ScreenType? =
            entries.firstOrNull { it.wireName == wireName }
    }
}
