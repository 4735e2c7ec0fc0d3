/*
 * Drives the SDK against a local GatewayStub and checks what reaches its timeline-events route. It
 * covers the order and summary of one batch, the wait set by rate-limit headers, the shutdown
 * after a refused batch, the backoff while batches fail, and the egress filter on its own. JUnit
 * builds a new instance for each test, so each test gets a fresh started stub. Stored Settings are
 * wiped before each test, and the stub is cleaned up after it.
 */
package io.ellarix.sdk

import com.russhwolf.settings.Settings
import io.ellarix.sdk.core.OrderIdManager
import io.ellarix.sdk.core.TimelineEventFactory
import io.ellarix.sdk.http.applyEgressFilters
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import io.ellarix.stubs.StubAppConfig
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

class EventsTest {
    /**
     * Only token "t" is accepted. The answered config disables APP_STATE and accepts SDK_MARK, and
     * the first test's expected list depends on both.
     */
    private val stub = GatewayStub(tokens = setOf("t"), log = {}, appConfig = StubAppConfig(
        disabledEventTypes = setOf("APP_STATE"), acceptedEventTypes = setOf("SDK_MARK"))).start()

    /**
     * Wipes what Settings() reads before each test, so state persisted by an earlier test cannot
     * change what this one sends.
     */
    @Before fun clearStorage() = Settings().clear()

    @After fun tearDown() = cleanUp(stub)

    /** J2: every event API reaches the gateway in one summarised batch (APP_STATE disabled, SDK_MARK accepted); idle, it pings. */
    @Test fun eventApisReachTheGatewayInABatchThenAPing() {
        val sdk = connectTo(stub).apply { awaitScheduler() }
        sdk.log("hello")
        sdk.logError("failed", IllegalStateException("boom"))
        sdk.trace("t1") { 1 }
        runBlocking { sdk.suspendTrace("t2") { 2 } }
        val lazy by sdk.lazyTrace("t3") { 3 }
        assertEquals(3, lazy)
        sdk.setProperties("plan" to "free")
        sdk.setUserId("u1")
        sdk.createIssue("issue", "desc")
        sdk.mark("first-screen")
        sdk.reportAppState(EllarixAppState.BACKGROUND)

        // Waits until a batch carrying SDK_ISSUE has arrived. The test then reads the last
        // timeline-events request as the batch holding every event below.
        await("batch") { stub.requests(Route.TIMELINE_EVENTS).any { "SDK_ISSUE" in it.body.orEmpty() } }
        val batch = stub.requests(Route.TIMELINE_EVENTS).last().json!!.jsonObject
        val events = batch["events"]!!.jsonArray.map { it.jsonObject }
        // KOIN events are left out so only the calls above are compared. Each entry is eventType
        // plus the first title line, so the stack lines after "failed" do not matter.
        val sent = events.filter { it["category"]?.jsonPrimitive?.content != "KOIN" }.map {
            it["content"]!!.jsonObject["eventType"]!!.jsonPrimitive.content + " " + it["title"]!!.jsonPrimitive.content.lines().first()
        }
        // APP_STATE from reportAppState is absent because the stub disables it. The mark keeps its
        // "startup:" prefix and goes out because SDK_MARK is accepted.
        assertEquals(listOf("SDK_LOG hello", "SDK_LOG failed", "SDK_TRACE t1", "SDK_TRACE t2", "SDK_TRACE t3",
            "SDK_PROPERTY plan=free", "SDK_PROPERTY USER_ID=u1", "SDK_ISSUE issue", "SDK_MARK startup:first-screen"), sent)
        val summary = batch["summary"]!!.jsonObject
        // eventCount counts every event in the batch, the KOIN ones filtered out above included.
        assertEquals(events.size.toString(), summary["eventCount"]?.jsonPrimitive?.content)
        assertEquals("normal", summary["priority"]?.jsonPrimitive?.content)

        // With nothing left to send, sendCurrentEvents pings instead of posting a batch. The first
        // element of the returned pair carries the outcome.
        assertTrue(runBlocking { sdk.core.sendCurrentEvents() }.first.isSuccess)
        assertEquals(Route.PING, stub.requests.last().route)
    }

    /** An exhausted rate-limit budget holds the next batch until its reset; a response without the headers clears it. */
    @Test fun exhaustedRateLimitHoldsTheNextBatchUntilItsReset() {
        val sdk = connectTo(stub).apply { awaitScheduler() }
        fun sendMs(text: String): Long {
            sdk.log(text)
            val start = System.currentTimeMillis()
            assertTrue(runBlocking { sdk.core.sendCurrentEvents() }.first.isSuccess)
            return System.currentTimeMillis() - start
        }
        // The reset is in epoch seconds, rounded down and moved two seconds ahead. For example, at
        // 10,400 ms it is 12 s, which lies between 1 and 2 seconds away.
        val reset = System.currentTimeMillis() / 1000 + 2
        // Only the send of "a" gets these headers. The send of "b" gets the stub's usual reply
        // without them.
        stub.respondNext(Route.TIMELINE_EVENTS, 200, headers = mapOf("X-RateLimit-Remaining" to "0", "X-RateLimit-Reset" to "$reset"))
        sendMs("a")
        // "b" must wait for the reset, which lies more than a second after the clock was read; 900
        // ms leaves room for the time "a" took.
        assertTrue(sendMs("b") >= 900)
        // The reply to "b" carried no rate-limit headers, which clears the hold, so "c" goes out
        // at once.
        assertTrue(sendMs("c") < 900)
    }

    /** A refused batch shuts delivery down; a flush queued behind it still returns. */
    @Test fun refusedBatchShutsDeliveryDownAndReleasesAQueuedFlush() {
        val sdk = connectTo(stub).apply { awaitScheduler() }
        sdk.log("refused")
        stub.respondNext(Route.TIMELINE_EVENTS, 400)
        // Two sends race. The first gets the canned 400 and shuts delivery down, and the second,
        // queued behind it, must return code 0 rather than hang past the 5-second timeout.
        val codes = runBlocking { withTimeout(5_000) { List(2) { async { sdk.core.sendCurrentEvents() } }.awaitAll() } }
        assertEquals(listOf(400, 0), codes.map { it.first.code })
    }

    /** While batches fail, new events keep the backoff: a nearly full buffer does not send again at once. */
    @Test fun failingBatchesKeepTheirBackoffWhileTheBufferIsNearlyFull() {
        // Set before connecting so the session answer carries it. A ten-minute refresh keeps
        // periodic sends out of the count, so extra requests can only come from buffer pressure.
        stub.appConfig = StubAppConfig(refreshRate = 600_000)
        val sdk = connectTo(stub).apply { awaitScheduler() }
        // Ten 500 answers in a row make every batch this test triggers fail.
        stub.respondNext(Route.TIMELINE_EVENTS, 500, times = 10)
        // 2,800 logs fill the buffer far enough to force an early flush without waiting for the
        // refresh.
        repeat(2_800) { sdk.log("e$it") }
        await("early flush") { stub.requests(Route.TIMELINE_EVENTS).isNotEmpty() }
        Thread.sleep(500)
        val sent = stub.requests(Route.TIMELINE_EVENTS).size
        // Ten more events, one every 100 ms, keep pressing on a nearly full buffer. At most one
        // extra request may follow, because the backoff from the failures must hold.
        repeat(10) { sdk.log("more$it"); Thread.sleep(100) }
        assertTrue(stub.requests(Route.TIMELINE_EVENTS).size - sent <= 1)
    }

    /** Marks go out only when the gateway accepts SDK_MARK; disabled types never go out. */
    @Test fun egressKeepsMarksOnlyWhenAcceptedAndDropsDisabledTypes() {
        val factory = TimelineEventFactory(OrderIdManager())
        val events = listOf(factory.buildMark(factory.captureMark("m", "startup", "main")), factory.buildLog("l", "main"))
        fun sent(accepted: Set<String>?, disabled: Set<String>? = null) =
            applyEgressFilters(events, accepted, disabled).map { it.title }
        // A null accepted set drops the mark, and a set without SDK_MARK drops it too. SDK_MARK
        // keeps it, and a disabled set removes SDK_LOG even while the mark stays.
        assertEquals(listOf("l"), sent(null))
        assertEquals(listOf("l"), sent(setOf("SDK_LOG")))
        assertEquals(listOf("startup:m", "l"), sent(setOf("SDK_MARK")))
        assertEquals(listOf("startup:m"), sent(setOf("SDK_MARK"), disabled = setOf("SDK_LOG")))
    }
}
