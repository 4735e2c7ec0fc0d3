package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

/**
 * Represents a component made of a name and its bindings.
 * It can be a simple "A", or "A:B:C".
 */
@Serializable
@EllarixInternalApi
data class Component(val name: String, val bindings: List<String> = emptyList()) {

    companion object {
        const val TYPE_SEPARATOR = ":"

        fun fromTypes(typesAsString: String): Component {
            val typesSplit = typesAsString.split(TYPE_SEPARATOR)
            // Bindings keep every segment, name included: "A:B:C" gives name "A" and bindings [A,
            // B, C].
            return Component(
                name = typesSplit[0],
                bindings = typesSplit
            )
        }
    }

    /**
     * Tells if this component is included in the requested component,
     * i.e. every binding of this component is also a binding of [other].
     */
    fun isIncludedIn(other: Component): Boolean {
        // With empty bindings, the default, this is true for any other, so such a component is
        // compatible with every component.
        return bindings.all { it in other.bindings }
    }

    /**
     * Tells if this component is compatible with the other one:
     * either one is included in the other.
     */
    fun isCompatible(other: Component): Boolean {
        return isIncludedIn(other) || other.isIncludedIn(this)
    }
}
