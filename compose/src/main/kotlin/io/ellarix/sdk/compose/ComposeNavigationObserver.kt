/*
 * Tracks which Compose navigation screen is shown and reports it as screen lifecycle events. The
 * NavController listener is attached on ON_RESUME and removed on ON_PAUSE, so start events arrive
 * only while the host is resumed. Each accepted destination with a route sends a RESUMED event.
 * Pausing sends a PAUSED event for the current route. A visit id is shared between the two: each
 * RESUMED event draws a new one, and the following PAUSED event reuses it, so a start and its stop
 * pair up.
 */
package io.ellarix.sdk.compose

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.savedstate.SavedState
import androidx.savedstate.read

import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.EllarixCore

class ComposeNavigationObserver(
    private val trackArguments: Boolean = true,
    private val destinationPredicate: ComponentPredicate<NavDestination> = AcceptAllNavDestinations(),
    private val navController: NavController,
    private val sdk: EllarixCore,
) : LifecycleEventObserver, NavController.OnDestinationChangedListener {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // NavController calls a newly added listener at once with the current destination,
                // so each resume also re-sends a start event for the screen already shown.
                navController.addOnDestinationChangedListener(this)
            }
            Lifecycle.Event.ON_PAUSE -> {
                // The pause event uses the raw route, not the predicate's view name, and it is
                // sent whether or not the predicate accepted the destination.
                val route = navController.currentDestination?.route
                route?.let { r ->
                    sdk.logger.d("ComposeView - stop: $r")
                    sendComposeEvent(ScreenLifecycleState.PAUSED, r)
                }
                // Once detached, navigation while paused produces no start events until the next
                // ON_RESUME.
                navController.removeOnDestinationChangedListener(this)
            }
            else -> {}
        }
    }

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: SavedState?,
    ) {
        // Destinations without a route send nothing, even when the predicate accepts them.
        if (destinationPredicate.accept(destination)) {
            destination.route?.let { startView(destination, it, arguments) }
        }
    }

    internal fun onDispose() {
        navController.removeOnDestinationChangedListener(this)
    }

    private fun startView(
        navDestination: NavDestination,
        route: String,
        arguments: SavedState?,
    ) {
        // A null name from the predicate falls back to the route text.
        val viewName = destinationPredicate.getViewName(navDestination)
            ?: route
        // No arguments, or trackArguments off, give an empty map, so the text ends in "{}"; route
        // "detail" with id=3 gives "detail {id=3}".
        val attributes = arguments?.takeIf { trackArguments }?.let { a ->
            a.read { toMap() }
        } ?: emptyMap<String, Any>()

        sendComposeEvent(ScreenLifecycleState.RESUMED, "$viewName $attributes")
        sdk.logger.d("ComposeView - start: r:'$route' att:'$attributes'")
    }

    /** Visit of the last start event; the stop event of that screen carries it too. */
    private var visitId: VisitId? = null

    /**
     * Sends a compose screen lifecycle event; the egress turns RESUMED and PAUSED into the legacy
     * COMPOSE_NAV "started" and "stopped".
     */
    private fun sendComposeEvent(state: ScreenLifecycleState, name: String) {
        // A start draws a fresh id, for example v1, and a later stop reuses v1. A stop with no
        // earlier start finds visitId null and draws a new id.
        val visit = visitId.takeIf { state != ScreenLifecycleState.RESUMED } ?: sdk.service.newVisitId()
        visitId = visit
        sdk.service.sendScreenLifecycleEvent(
            ScreenLifecycle(
                name = name,
                state = state,
                screenType = ScreenType.COMPOSE_NAV2,
                visitId = visit,
                lifecycleSource = ScreenLifecycleSource.OBSERVER,
            )
        )
    }
}
