package io.ellarix.sdk.compose

import androidx.navigation.NavDestination

/**
 * Chooses which components are tracked, and the name each one is reported under.
 */
interface ComponentPredicate<T> {
    /** Whether [component] is tracked. */
    fun accept(component: T): Boolean

    /** The name [component] is reported under, or null to keep its default name. */
    fun getViewName(component: T): String?
}

/**
 * Tracks every destination under its route.
 */
class AcceptAllNavDestinations : ComponentPredicate<NavDestination> {
    override fun accept(component: NavDestination): Boolean = true

    override fun getViewName(component: NavDestination): String? = null
}
