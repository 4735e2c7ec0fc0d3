/*
 * These are the public composables for navigation view tracking, and both hand the same arguments
 * to InternalNavigationViewTrackingStrategy. They differ only in telemetry:
 * NavigationViewTrackingEffect also sends one record marking view tracking as not
 * auto-instrumented.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavController
import androidx.navigation.NavDestination

import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.compose.internal.InstrumentationType
import io.ellarix.sdk.compose.internal.sendTelemetry

/**
 * Records which views are being used in a Jetpack Compose application, through the given [navController].
 */
@Composable
fun NavigationViewTrackingEffect(
    navController: NavController,
    trackArguments: Boolean = true,
    destinationPredicate: ComponentPredicate<NavDestination> = AcceptAllNavDestinations(),
    sdk:EllarixCore = EllarixCore.getDefaultInstance()
) {
    // Because the key is Unit, this runs once each time the effect enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        sendTelemetry(autoInstrumentation = false, type = InstrumentationType.ViewTracking, sdk = sdk)
    }
    InternalNavigationViewTrackingStrategy(
        navController = navController,
        trackArguments = trackArguments,
        destinationPredicate = destinationPredicate,
        sdk = sdk
    )
}

/**
 * Records which views are being used in a Jetpack Compose application, through the given [navController].
 */
@Composable
fun InstrumentedNavigationViewTrackingEffect(
    navController: NavController,
    trackArguments: Boolean = true,
    destinationPredicate: ComponentPredicate<NavDestination> = AcceptAllNavDestinations(),
    sdk:EllarixCore = EllarixCore.getDefaultInstance()
) {
    // This one sends no telemetry of its own, unlike NavigationViewTrackingEffect.
    InternalNavigationViewTrackingStrategy(
        navController = navController,
        trackArguments = trackArguments,
        destinationPredicate = destinationPredicate,
        sdk = sdk
    )
}
