/*
 * Tests Compose navigation view tracking without a UI, using a Composition whose applier does
 * nothing, a lifecycle registry the test drives by hand, and a NavController over three plain
 * destinations. One SDK connects once per class to a GatewayStub. Each test clears the stub,
 * drives navigation and lifecycle, then calls sentScreens, which backgrounds the app to force a
 * flush and polls the stub for COMPOSE_NAV events. Expected pairs are (name, state): started names
 * carry the route or predicate name plus an arguments map, and stopped names are bare.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestinationBuilder
import androidx.navigation.Navigator
import androidx.navigation.createGraph
import io.ellarix.sdk.EllarixAppState
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.EllarixCoreSDK
import io.ellarix.sdk.config.Environment
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import io.ellarix.stubs.StubAppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

/** J14 and the observer's rules, headless: a plain Composition without nodes, a test lifecycle owner. */
class ComposeNavigationTest {

    /** Navigator of plain destinations: navigation needs no UI. */
    private class Screens : Navigator<NavDestination>("screen") {
        /**
         * Destinations are bare NavDestinations tied to this navigator, so the graph needs no
         * composable content.
         */
        override fun createDestination() = NavDestination(this)
    }

    private class TestOwner : LifecycleOwner {
        /**
         * createUnsafe skips the main-thread check, so the test thread can set states and send
         * events directly.
         */
        val registry = LifecycleRegistry.createUnsafe(this)
        override val lifecycle: Lifecycle get() = registry
    }

    /**
     * Every tree edit is a no-op, so effects run and recompose without any node tree being built.
     */
    private object NoNodes : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }

    /**
     * JUnit 4 builds a new instance per test, so each test starts with a fresh INITIALIZED
     * lifecycle and a controller at "a".
     */
    private val owner = TestOwner()
    private val nav = NavController().apply {
        val screens = Screens()
        navigatorProvider.addNavigator(screens)
        // With "a" as start, the controller already shows "a" when a tracker attaches, so each
        // test's first start event is for "a".
        graph = createGraph(startDestination = "a") {
            destination(NavDestinationBuilder(screens, "a"))
            destination(NavDestinationBuilder(screens, "b"))
            // "detail/3" fills the {id} argument, which appears as "{id=3}" unless arguments are
            // switched off.
            destination(NavDestinationBuilder(screens, "detail/{id}"))
        }
    }

    /** Tracks every destination but "b", and names "a" Home. */
    private val onlyA = object : ComponentPredicate<NavDestination> {
        // The expected lists show no "b" start under this predicate, though "b" stop events still
        // appear.
        override fun accept(component: NavDestination) = component.route != "b"
        override fun getViewName(component: NavDestination) = if (component.route == "a") "Home" else null
    }

    /**
     * Clearing drops the connect traffic and earlier tests' batches, so sent() sees only this
     * test's requests.
     */
    @Before
    fun clearGateway() = stub.clear()

    /** Composes [content] under [owner] until the returned function disposes it. */
    private fun compose(content: @Composable () -> Unit): () -> Unit {
        // The Recomposer needs a frame clock in its context; Unconfined starts its loop on the
        // calling thread.
        val scope = CoroutineScope(Dispatchers.Unconfined + BroadcastFrameClock())
        val recomposer = Recomposer(scope.coroutineContext)
        scope.launch { recomposer.runRecomposeAndApplyChanges() }
        val composition = Composition(NoNodes, recomposer)
        composition.setContent { CompositionLocalProvider(LocalLifecycleOwner provides owner, content = content) }
        // Disposing the composition runs its effects' cleanup, which the tests rely on to stop
        // tracking.
        return { composition.dispose(); recomposer.cancel(); scope.cancel() }
    }

    /** Flushes the SDK and returns the (name, state) of each COMPOSE_NAV event the gateway got. */
    private fun sentScreens(expected: Int): List<Pair<String?, String?>> {
        // Backgrounding makes the SDK flush. Polling every 50 ms for up to 10 s, it stops once
        // enough events and at least one timeline batch have arrived; on timeout it returns what
        // it saw, so the assertion shows the mismatch.
        sdk.reportAppState(EllarixAppState.BACKGROUND)
        var screens = emptyList<Pair<String?, String?>>()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            screens = sent("COMPOSE_NAV").map { it.text("name") to it.text("state") }
            if (screens.size >= expected && stub.requests(Route.TIMELINE_EVENTS).isNotEmpty()) break
            Thread.sleep(50)
        }
        // Back to foreground so the next test starts from the usual state.
        sdk.reportAppState(EllarixAppState.FOREGROUND)
        return screens
    }

    @Test
    fun `J14 navigation between two routes gives compose screen start and stop events`() {
        owner.registry.currentState = Lifecycle.State.RESUMED
        val dispose = compose { NavigationViewTrackingEffect(nav, sdk = sdk) }
        nav.navigate("b")
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        nav.navigate("a") // paused: not tracked
        dispose()
        // Attached while paused: nothing is reported until ON_RESUME, which starts "a" under the
        // name "Home".
        val byPredicate = compose { NavigationViewTrackingEffect(nav, destinationPredicate = onlyA, sdk = sdk) }
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        nav.navigate("b")
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        byPredicate()
        // Trace: "a" started on attach, "b" started, pause stops "b"; after reattaching, resume
        // starts "Home", then "b" is navigated to and pause stops "b".
        assertEquals(
            listOf("a {}" to "started", "b {}" to "started", "b" to "stopped", "Home {}" to "started", "b" to "stopped"),
            sentScreens(5),
        )
        // The manual effect reports its use as this telemetry mark.
        assertTrue(sent("SDK_MARK").any { it.text("label") == "compose.ViewTracking.manual" })
    }

    @Test
    fun `instrumented effect honours trackArguments and the predicate, sends no telemetry and stops tracking when disposed`() {
        // Composed before RESUMED, so "a" only starts once the state is set.
        val dispose = compose { InstrumentedNavigationViewTrackingEffect(nav, sdk = sdk) }
        owner.registry.currentState = Lifecycle.State.RESUMED
        nav.navigate("detail/3")
        dispose()
        // Navigating after disposal yields no event.
        nav.navigate("b")
        val withoutArguments = compose {
            InstrumentedNavigationViewTrackingEffect(nav, trackArguments = false, destinationPredicate = onlyA, sdk = sdk)
        }
        nav.navigate("detail/4")
        withoutArguments()
        // Nothing pauses here, so no stop events; "b" is rejected when the second effect attaches,
        // and "detail/4" shows "{}" because trackArguments is false.
        assertEquals(
            listOf("a {}" to "started", "detail/{id} {id=3}" to "started", "detail/{id} {}" to "started"),
            sentScreens(3),
        )
        assertTrue(sent("SDK_MARK").isEmpty())
    }

    @Test
    fun `observer skips rejected destinations and routeless ones, names by predicate, restarts on resume`() {
        // The observer is used directly, without a composition, and hears lifecycle through the
        // registry.
        val observer = ComposeNavigationObserver(destinationPredicate = onlyA, navController = nav, sdk = sdk)
        owner.registry.addObserver(observer)
        owner.registry.currentState = Lifecycle.State.RESUMED
        nav.navigate("b")
        // A destination with no route, passed straight to the observer, is skipped.
        observer.onDestinationChanged(nav, NavDestination("screen"), null)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // Navigated while paused; the ON_RESUME that follows starts "detail/{id} {id=7}".
        nav.navigate("detail/7")
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        owner.registry.removeObserver(observer)
        // After removal and onDispose, navigating to "a" sends nothing.
        observer.onDispose()
        nav.navigate("a")
        assertEquals(
            listOf("Home {}" to "started", "b" to "stopped", "detail/{id} {id=7}" to "started"),
            sentScreens(3),
        )
    }

    companion object {
        private const val TOKEN = "compose-token"
        private lateinit var stub: GatewayStub
        private lateinit var sdk: EllarixCore

        @BeforeClass
        @JvmStatic
        fun connect() {
            // Without SCREEN_LIFECYCLE in the accepted types, compose screens go out as legacy COMPOSE_NAV.
            stub = GatewayStub(
                tokens = setOf(TOKEN),
                appConfig = StubAppConfig(acceptedEventTypes = setOf("COMPOSE_NAV", "SDK_MARK", "APP_STATE")),
                log = {},
            ).start()
            // The custom environment points the SDK at the stub's local base URL.
            sdk = EllarixCoreSDK.setup(TOKEN, "1.0").setEnvironment(Environment.Custom(stub.baseUrl)).connect()
            // A flush sends only once the scheduler has started: wait for its first tick (5 s in).
            val deadline = System.currentTimeMillis() + 20_000
            // Waits up to 20 s for a first ping or timeline request as the sign that the scheduler
            // is running.
            while (stub.requests.none { it.route == Route.PING || it.route == Route.TIMELINE_EVENTS } &&
                System.currentTimeMillis() < deadline
            ) {
                Thread.sleep(50)
            }
        }

        @AfterClass
        @JvmStatic
        fun close() {
            sdk.close()
            stub.stop()
        }

        /** The event contents of [eventType] in every timeline batch the gateway got. */
        private fun sent(eventType: String): List<JsonObject> =
            stub.requests(Route.TIMELINE_EVENTS).mapNotNull { it.json }.flatMap { objects(it) }
                .filter { it.text("eventType") == eventType }

        /**
         * Collects every JSON object at any depth, so events are found however the batch nests
         * them.
         */
        private fun objects(e: JsonElement): List<JsonObject> = when (e) {
            is JsonObject -> listOf(e) + e.values.flatMap { objects(it) }
            is JsonArray -> e.flatMap { objects(it) }
            else -> emptyList()
        }

        /**
         * Null when the key is missing or is not a primitive; content yields the string without
         * JSON quotes.
         */
        private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.content
    }
}
