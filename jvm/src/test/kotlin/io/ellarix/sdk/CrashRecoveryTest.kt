@file:OptIn(EllarixInternalApi::class)

package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.config.Environment
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

/** J5 on the JVM: crash reports, the saved crash and the pending events of a previous start. */
class CrashRecoveryTest {
    private val stub = GatewayStub(port = 0, tokens = setOf("t"), log = {}).start()
    private val prefs = Preferences.userRoot()
    private val prefsFile = File(System.getProperty("java.util.prefs.userRoot"), ".java/.userPrefs/prefs.xml")
    private var current: EllarixCore? = null

    @Before fun wipe() = prefs.clear()

    @After fun stop() {
        current?.close()
        stub.stop()
    }

    /** A start of the app (the previous one ends): connects and waits until the scheduler sends. */
    private fun start(): EllarixCore {
        current?.close()
        val sdk = EllarixCoreSDK.setup("t", "1.0").setEnvironment(Environment.Custom(stub.baseUrl, stub.baseUrl)).connect()
        current = sdk
        waitFor { runBlocking { sdk.core.sendCurrentEvents() }.first.isSuccess }
        return sdk
    }

    private fun crash(message: String) = Thread { throw IllegalStateException(message) }.apply { start(); join() }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun bodies(route: Route, status: Int = 200) = stub.requests(route).filter { it.status == status }.map { it.body.orEmpty() }

    /** J5: a crash is sent at once; one that cannot be sent is saved, and the next start sends it and replays the pending events. */
    @Test fun crashSentAtOnceOrSavedAndReplayedOnNextStart() {
        val first = start()
        crash("boom-now")
        assertTrue(bodies(Route.TIMELINE_CRASH_REPORT).single().let { "\"CRASH\"" in it && "boom-now" in it })

        first.log("pending-log")
        stub.respondNext(Route.TIMELINE_CRASH_REPORT, 500)
        crash("boom-saved")
        assertNotNull(prefs.get("LAST_EVENTS", null))
        stub.respondNext(Route.TIMELINE_EVENTS, 500)
        first.reportAppState(EllarixAppState.BACKGROUND)
        waitFor { bodies(Route.TIMELINE_EVENTS, 500).isNotEmpty() }
        val firstSession = first.internalConfig.sessionId

        start()
        waitFor { prefs.get("LAST_EVENTS", null) == null && prefs.get("PENDING_EVENTS", null) == null }
        val replayed = stub.requests(Route.TIMELINE_CRASH_REPORT).last()
        assertTrue(replayed.status == 200 && replayed.sessionId == firstSession && "boom-saved" in replayed.body.orEmpty())
        assertTrue(stub.requests(Route.TIMELINE_EVENTS).any { it.status == 200 && it.sessionId == firstSession && "pending-log" in it.body.orEmpty() })
        assertNotNull(prefs.get("LAST_DELIVERED_CRASH_TOKEN", null))
    }

    /**
     * The replay of pending events keeps the snapshot on a server error and clears it on 403; the
     * snapshot of a successful flush is cleared on disk too, so the next start does not send it again.
     */
    @Test fun pendingSnapshotKeptOrClearedByStatus() {
        start().log("pending-log")
        stub.respondNext(Route.TIMELINE_EVENTS, 500)
        current!!.reportAppState(EllarixAppState.BACKGROUND)
        waitFor { prefs.get("PENDING_EVENTS", null) != null && bodies(Route.TIMELINE_EVENTS, 500).isNotEmpty() }

        stub.respondNext(Route.TIMELINE_EVENTS, 503)
        start()
        assertEquals(1, bodies(Route.TIMELINE_EVENTS, 503).size)
        assertNotNull(prefs.get("PENDING_EVENTS", null))

        stub.respondNext(Route.TIMELINE_EVENTS, 403)
        start()
        assertNull(prefs.get("PENDING_EVENTS", null))

        start().log("flushed-log")
        current!!.reportAppState(EllarixAppState.BACKGROUND)
        waitFor { bodies(Route.TIMELINE_EVENTS).any { "flushed-log" in it } && "PENDING_EVENTS" !in prefsFile.readText() }
    }

    /** A saved crash whose dedup token was delivered (stored or legacy) is cleared, not sent again. */
    @Test fun deliveredCrashIsClearedNotResent() {
        val first = start()
        first.service.saveOnError("main", "boom")
        first.service.markPersistedCrashDelivered()
        start()
        waitFor { prefs.get("LAST_EVENTS", null) == null }

        prefs.put("LAST_EVENTS", """{"lastEvents":[]}""")
        prefs.put("LAST_DELIVERED_CRASH_TOKEN", "legacy::")
        start()
        waitFor { prefs.get("LAST_EVENTS", null) == null }
        assertTrue(stub.requests(Route.TIMELINE_CRASH_REPORT).isEmpty())
    }
}
