/*
 * Lists the lifecycle states of a tracked screen so they can be serialized. Each state carries the
 * same string as its serial name, so serialized output, `toString` and `fromWireName` all use one
 * text form.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lifecycle state of a tracked screen. Each entry's [wireName] matches its serial name.
 */
@EllarixInternalApi
@Serializable
public enum class ScreenLifecycleState(public val wireName: String) {

    /**
     * If one side of a serial name and constructor argument changes without the other, serialized
     * values stop round-tripping through `fromWireName`.
     */
    @SerialName("attached")
    ATTACHED("attached"),

    @SerialName("created")
    CREATED("created"),

    @SerialName("view_created")
    VIEW_CREATED("view_created"),

    @SerialName("started")
    STARTED("started"),

    @SerialName("resumed")
    RESUMED("resumed"),

    @SerialName("visible")
    VISIBLE("visible"),

    @SerialName("first_draw")
    FIRST_DRAW("first_draw"),

    @SerialName("hidden")
    HIDDEN("hidden"),

    @SerialName("paused")
    PAUSED("paused"),

    @SerialName("stopped")
    STOPPED("stopped"),

    @SerialName("save_instance")
    SAVE_INSTANCE("save_instance"),

    @SerialName("destroyed")
    DESTROYED("destroyed"),

    @SerialName("detached")
    DETACHED("detached");

    /**
     * String templates and logs print the wire form, for example "view_created" instead of
     * "VIEW_CREATED".
     */
    override fun toString(): String = wireName

    /**
     * The lookup is an exact, case-sensitive match over `entries`, so `fromWireName("Resumed")`
     * returns null.
     */
    public companion object {
        /**
         * Returns the entry whose [wireName] equals [wireName], or `null` if none does.
         */
        public fun fromWireName(wireName: String): ScreenLifecycleState? =
            entries.firstOrNull { it.wireName == wireName }
    }
}
