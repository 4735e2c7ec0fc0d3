/*
 * Tests how a mark and the cold-startup capture made before connect wait in the process-wide
 * StartupMarkBuffer and are handed to the SDK on connect. Whether they reach the local GatewayStub
 * depends on the accepted types in the stub's config. A second test checks which entries the mark
 * buffer and the scheduler's buffer keep once they are full. Java Preferences are cleared before
 * each test, and the SDK and stub are closed after it.
 */
@file:OptIn(EllarixInternalApi::class)

package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.SdkStartup
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.core.MarkCapture
import io.ellarix.sdk.core.StartupMarkBuffer
import io.ellarix.sdk.core.resolveColdStartupEmission
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import io.ellarix.stubs.StubAppConfig
import kotlinx.coroutines.runBlocking
import java.util.prefs.Preferences
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

/** J10 on the JVM: marks before connect and the startup capture. */
class StartupMarksTest {
    /**
     * Port 0 binds a free port, and baseUrl reads it back.
     */
    private val stub = GatewayStub(port = 0, tokens = setOf("t"), log = {}).start()
    private var sdk: EllarixCore? = null

    /**
     * Clears the user Preferences root so stored state from an earlier test cannot change this
     * one.
     */
    @Before fun wipe() = Preferences.userRoot().clear()

    @After fun stop() {
        sdk?.close()
        stub.stop()
    }

    /**
     * Polls every 20 ms. After 10 s, check throws IllegalStateException and the test fails.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun captureColdStartup() {
        // With every optional timing null, the emission is worked out from the current monotonic
        // time alone. The !! fails the test if none results.
        val cold = resolveColdStartupEmission(MarkCapture.nowMonotonicMs(), null, null, null, null)!!
        StartupMarkBuffer.captureStartup(cold.processStartMs, cold.firstFrameMs, cold.durationMs, type = cold.type)
    }

    /** J10: a mark before connect and the startup capture are sent after it when accepted, and dropped when not. */
    @Test fun marksBeforeConnectAndStartupSentAfterConnectWhenAccepted() {
        // The first pass accepts marks and startup. The second uses a null set, which the stub
        // leaves out of its config, and then neither kind may be sent.
        for (accepted in listOf(setOf("SDK_MARK", "SDK_STARTUP"), null)) {
            stub.clear()
            stub.appConfig = StubAppConfig(acceptedEventTypes = accepted)
            val core = EllarixCoreSDK.setup("t", "1.0").setEnvironment(Environment.Custom(stub.baseUrl, stub.baseUrl))
            sdk = core
            core.mark("before-connect")
            captureColdStartup()
            // Only the user mark counts here, because the startup capture is held apart from the
            // marks.
            assertEquals(1, StartupMarkBuffer.snapshotForTest().size)

            core.connect()
            // Connecting drains the pending marks into the SDK.
            assertTrue(StartupMarkBuffer.snapshotForTest().isEmpty())
            core.mark("after-connect")
            // Retries until a send succeeds, which covers the time before the session is up.
            waitFor { runBlocking { core.core.sendCurrentEvents() }.first.isSuccess }
            val sent = stub.requests(Route.TIMELINE_EVENTS).joinToString { it.body.orEmpty() }
            assertTrue(sent.isNotEmpty())
            val expected = accepted != null
            assertEquals(expected, "startup:before-connect" in sent && "startup:after-connect" in sent)
            assertEquals(expected, "\"SDK_STARTUP\"" in sent && "startup:cold" in sent)
            core.close()
            sdk = null
        }
    }

    /** Over capacity the mark buffer keeps its oldest marks, and the scheduler's buffer keeps the startup event. */
    @Test fun overflowKeepsTheStartupMark() {
        StartupMarkBuffer.clear()
        // One mark beyond capacity is captured. The newest is dropped, so "m127" is the last label
        // kept and the drop counter reads 1.
        repeat(StartupMarkBuffer.MAX_PENDING_MARKS + 1) { StartupMarkBuffer.captureUserMark("m$it") }
        captureColdStartup()
        assertEquals("m127", StartupMarkBuffer.snapshotForTest().last().label)
        assertEquals(1L, StartupMarkBuffer.droppedNewestForTest())

        val core = EllarixCoreSDK.setup("t", "1.0")
        sdk = core
        core.service.sendCapturedStartup(StartupMarkBuffer.startupSnapshotForTest()!!)
        waitFor { core.service._getEventsSnapshot_testing().any { it.content is SdkStartup } }
        // 4,000 logs plus the startup event overflow the buffer. It ends at 4,000 entries with the
        // startup event still first, so a log was dropped instead.
        repeat(4_000) { core.log("log-$it") }
        waitFor { core.service._getEventsSnapshot_testing().any { it.title == "log-3999" } }
        val buffered = core.service._getEventsSnapshot_testing()
        assertEquals(4_000, buffered.size)
        assertTrue(buffered.first().content is SdkStartup)
    }
}
