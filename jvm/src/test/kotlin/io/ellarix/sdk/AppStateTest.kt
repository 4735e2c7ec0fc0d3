/*
 * Tests app-state reporting against a local gateway stub: background and foreground reports become
 * APP_STATE timeline events, a background report flushes at once and pauses the scheduler's ticks,
 * a foreground report resumes them and cuts a connect backoff short, and the tracker emits only
 * real state changes. Each test starts from cleared Settings storage and afterwards closes the
 * default instance and stops the stub. `until` polls a condition for up to 8 s, and `events` joins
 * every timeline-event body so JSON fragments can be searched in one string.
 */
package io.ellarix.sdk

import com.russhwolf.settings.Settings
import io.ellarix.data.timeline.AppState.Value.BACKGROUND
import io.ellarix.data.timeline.AppState.Value.FOREGROUND
import io.ellarix.data.timeline.AppStateDetails
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.core.AppLifecycleTracker
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import io.ellarix.stubs.StubAppConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test

class AppStateTest {
    /**
     * The app config's refresh rate of 100 ms makes ticks frequent, so the pause check below can
     * see a missing tick within 500 ms.
     */
    private val stub = GatewayStub(tokens = setOf("t"), appConfig = StubAppConfig(refreshRate = 100), log = {}).start()

    @Before fun clean() = Settings().clear()
    /**
     * Closing releases the registered default instance, so the next test's setup registers a fresh
     * one.
     */
    @After fun stop() { EllarixCore.getDefaultInstanceOrNull()?.close(); stub.stop() }

    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 8_000
        // The deadline is checked only while the condition is false, so a condition that already
        // holds returns at once and one that never holds fails with "timed out" instead of
        // hanging.
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }
    /**
     * Bodies of all timeline-event requests so far, with null bodies as empty strings.
     */
    private fun events() = stub.requests(Route.TIMELINE_EVENTS).joinToString { it.body.orEmpty() }

    /** J4: background sends APP_STATE, flushes at once and pauses the ticks; foreground resumes them. */
    @Test fun backgroundFlushesAndPausesForegroundResumes() {
        val sdk = EllarixCoreSDK.setup("t", "1.0").setEnvironment(Environment.Custom(stub.baseUrl, stub.baseUrl)).connect()
        // At least two requests must reach the stub, so the scheduler is running before any state
        // is reported.
        until { stub.requests.size > 1 } // the first tick (5 s in), then one every 100 ms
        sdk.reportAppState(EllarixAppState.FOREGROUND)
        sdk.log("in front")
        sdk.reportAppState(EllarixAppState.BACKGROUND)
        // The background event must name foreground as its previous state, which shows both
        // reports were taken as real transitions.
        until { "\"state\":\"background\",\"previousState\":\"foreground\"" in events() }
        assertTrue("\"state\":\"foreground\"" in events() && "in front" in events())
        // Waiting for the flush to end keeps its own request out of the count taken next.
        runBlocking { sdk.core.awaitIdle() } // the flush is over
        val count = stub.requests.size
        Thread.sleep(500)
        // With ticks every 100 ms, an unchanged count after 500 ms shows the scheduler is paused.
        assertEquals(count, stub.requests.size) // paused: no ticks
        sdk.reportAppState(EllarixAppState.FOREGROUND)
        until { "\"state\":\"foreground\",\"previousState\":\"background\"" in events() }
    }

    /** Foreground also nudges a connect loop waiting out a Retry-After. */
    @Test fun foregroundCutsTheConnectBackoffShort() {
        // The first session request gets a 503 with a 60 s Retry-After, longer than `until`'s 8 s
        // limit, so only the foreground nudge can let the retry happen in time.
        stub.respondNext(Route.SESSION, 503, retryAfter = "60")
        val sdk = EllarixCoreSDK.setup("t", "1.0").setEnvironment(Environment.Custom(stub.baseUrl, stub.baseUrl)).connect()
        until { stub.requests(Route.SESSION).size == 1 }
        sdk.reportAppState(EllarixAppState.FOREGROUND)
        until { sdk.internalConfig.isSessionActive == true }
        // Exactly one retry follows the 503, and it succeeds.
        assertEquals(listOf(503, 200), stub.requests(Route.SESSION).map { it.status })
    }

    @Test fun trackerEmitsOnlyRealTransitions() {
        val tracker = AppLifecycleTracker()
        assertFalse(tracker.hasState())
        // The first transition has neither a previous state nor details.
        val first = tracker.tryTransition(FOREGROUND)!!
        assertNull(first.previousState)
        assertNull(first.details)
        // Reporting the state already held gives null, even with a reason.
        assertNull(tracker.tryTransition(FOREGROUND, "manual"))
        tracker.onUIBecameInvisible() // unmatched: creates no count
        assertNull(tracker.visibleCount)
        // The visible count goes to 1 and back to 0; the extra invisible call does not push it
        // below 0, as the 0 in the details below shows.
        tracker.onUIBecameVisible(); tracker.onUIBecameInvisible(); tracker.onUIBecameInvisible()
        val back = tracker.tryTransition(BACKGROUND, "manual")!!
        assertEquals(FOREGROUND, back.previousState)
        // The details carry the reason given to tryTransition and the visible count of 0.
        assertEquals(AppStateDetails("manual", 0, null), back.details)
    }
}
