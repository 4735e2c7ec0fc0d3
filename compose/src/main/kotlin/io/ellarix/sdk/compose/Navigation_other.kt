/*
 * This ties a ComposeNavigationObserver to the current lifecycle owner for as long as the caller
 * stays in composition. A new observer is built whenever the owner or the controller changes.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavDestination

import io.ellarix.sdk.EllarixCore

@Composable
internal fun InternalNavigationViewTrackingStrategy(
    navController: NavController,
    trackArguments: Boolean,
    destinationPredicate: ComponentPredicate<NavDestination>,
    sdk: EllarixCore,
) {
    // The observer gets the values read when the effect runs. Since these are not effect keys, a
    // change to only trackArguments or the predicate does not rebuild it.
    val currentTrackArguments by rememberUpdatedState(trackArguments)
    val currentDestinationPredicate by rememberUpdatedState(destinationPredicate)
    val lifecycleOwner = LocalLifecycleOwner.current

    // The observer follows the lifecycle and is detached when the effect leaves the composition
    DisposableEffect(lifecycleOwner, navController) {
        val observer = ComposeNavigationObserver(
            currentTrackArguments,
            currentDestinationPredicate,
            navController,
            sdk
        )
        // The lifecycle replays events up to its current state, so adding the observer to an
        // already resumed owner delivers ON_RESUME and attaches the listener.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // removeObserver delivers no ON_PAUSE, so the listener has to be removed here
            // directly.
            observer.onDispose()
        }
    }
}
