/*
 * Holds the helpers the JVM tests share (connect to a stub, poll a condition, wait for the
 * scheduler, clean up) and tests the connect path. The tests cover the session PUT retried after a
 * 503's Retry-After, a 403 remembered for 24 h so the next start does not connect, the messages
 * for a missing key or version, Retry-After parsing as seconds or an HTTP date, and exponential
 * backoff from the connect base. Each test starts from cleared Settings storage, and teardown
 * closes the default instance, stops the stub, clears storage and resets the registry's debug
 * mode.
 */
package io.ellarix.sdk

import com.russhwolf.settings.Settings
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.core.EllarixService
import io.ellarix.sdk.core.nextBackoffDelay
import io.ellarix.sdk.http.parseRetryAfterMs
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import io.ellarix.stubs.StubAppConfig
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

/** Sets the SDK up against [stub] and connects it, as an app does. */
internal fun connectTo(stub: GatewayStub, token: String = "t"): EllarixCore =
    EllarixCoreSDK.setup(token, "1.0").setEnvironment(Environment.Custom(stub.baseUrl, stub.baseUrl)).connect()

/** Polls [until] every 20 ms, for at most 10 s. */
internal fun await(what: String, until: () -> Boolean) {
    // One deadline for the whole wait; it is checked only while the condition is false, so a true
    // condition returns without sleeping.
    val end = System.currentTimeMillis() + 10_000
    while (!until()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Waits until the scheduler has started: a send of its own reaches the gateway. */
internal fun EllarixCore.awaitScheduler() = await("scheduler start") { runBlocking { core.sendCurrentEvents() }.first.isSuccess }

/** Closes what a test left open and forgets the stored SDK data (java.util.prefs). */
internal fun cleanUp(stub: GatewayStub) {
    // Closing releases the default instance so the next setup creates a new one, and clearing
    // Settings removes stored state such as the forbidden flag so it cannot leak into later tests.
    EllarixCore.getDefaultInstanceOrNull()?.close()
    stub.stop()
    Settings().clear()
}

class ConnectTest {
    /**
     * The 20 s refresh rate is the value the first test expects the SDK to have applied from the
     * app config.
     */
    private val stub = GatewayStub(tokens = setOf("t"), appConfig = StubAppConfig(refreshRate = 20_000), log = {}).start()

    @Before fun clearStorage() = Settings().clear()

    @After fun tearDown() {
        cleanUp(stub)
        // setDebugBuild(true) in a test leaves the registry's debug build flag set, so it is reset
        // here.
        EllarixConfigRegistry.setDebugMode(null)
    }

    /** J1: the session PUT (retried after a 503's Retry-After), the app config applied, the scheduler sending. */
    @Test fun connectOpensTheSessionAndStartsTheScheduler() {
        // A Retry-After of "1" means the retry must come at least 1 000 ms after the failure.
        stub.respondNext(Route.SESSION, 503, retryAfter = "1")
        val sdk = EllarixCoreSDK.setup("t", "1.0").setEnvironment(Environment.Custom(stub.baseUrl, stub.baseUrl))
            .onConfig { useDebugLogs = true }.setVersionCode(7).setDebugBuild(true).connect()
        sdk.awaitScheduler()
        // Takes the first two session requests: the 503 and the retry.
        val (failed, opened) = stub.requests(Route.SESSION)
        assertEquals(503 to 200, failed.status to opened.status)
        assertTrue(opened.timeMs - failed.timeMs >= 1_000)
        assertEquals("Bearer t", opened.headers["authorization"])
        val session = opened.json!!.jsonObject
        // The session id in the PUT body is the one the SDK holds in its config.
        assertEquals(sdk.internalConfig.sessionId, session["id"]?.jsonPrimitive?.content)
        assertEquals("7", session["versionCode"]?.jsonPrimitive?.content)
        assertEquals(20_000L, sdk.internalConfig.refreshRate)
        assertEquals(true, EllarixConfigRegistry.isDebugBuild())
    }

    /** J1: a 403 is stored as forbidden for 24 h, so the next start does not connect. */
    @Test fun forbiddenIsKeptSoTheNextStartDoesNotConnect() {
        val rejected = connectTo(stub, token = "other")
        await("403 stored") { rejected.localDataManager.hasBeenForbidden() }
        // IS_FORBIDDEN stores an expiry time in epoch milliseconds; minus now it gives the time
        // left, which must lie between 23 and 24 hours.
        val until = Settings().getLongOrNull("IS_FORBIDDEN")!! - System.currentTimeMillis()
        assertTrue(until in 23 * 3_600_000L..24 * 3_600_000L)
        rejected.close()
        val next = connectTo(stub)
        // A false guard means the second start's connect attempt is over; it sent no session
        // request, so only the first 403 is recorded.
        await("connect given up") { !next.connectGuard.value }
        assertEquals(listOf(403), stub.requests(Route.SESSION).map { it.status })
    }

    @Test fun setupWithConfigNamesTheMissingKeyOrVersion() {
        val sdk = EllarixCoreSDK()
        // Only the first line of the exception message is compared.
        fun message() = assertThrows(IllegalStateException::class.java) { sdk.setupWithConfig() }.message!!.lines().first()
        // With a version but no key the key message comes first; with a key and an empty version
        // the version message follows, so an empty string counts as missing.
        sdk.keyConfig.version = "1.0"
        assertEquals("[Ellarix] API Key not found.", message())
        sdk.keyConfig.apiKey = "t"
        sdk.keyConfig.version = ""
        assertEquals("[Ellarix] Version not found.", message())
        sdk.close()
    }

    @Test fun retryAfterIsSecondsOrAnHttpDate() {
        // Whitespace is trimmed and seconds become milliseconds: 120 gives 120 000.
        assertEquals(120_000, parseRetryAfterMs(" 120 "))
        // A negative value gives 0.
        assertEquals(0, parseRetryAfterMs("-5"))
        // A value far past the Int range is capped at 2 147 483 000.
        assertEquals(2_147_483_000, parseRetryAfterMs("99999999999"))
        val inAMinute = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(60))
        // A date one minute ahead gives the time left; the range allows for time spent between
        // formatting and parsing and for the date holding whole seconds only.
        assertTrue(parseRetryAfterMs(inAMinute)!! in 58_000..60_000)
        // A date in the past gives 0.
        assertEquals(0, parseRetryAfterMs("Wed, 21 Oct 2015 07:28:00 GMT"))
        // Text that is neither a number nor a date gives null, as does a missing header.
        assertNull(parseRetryAfterMs("soon"))
        assertNull(parseRetryAfterMs(null))
    }

    /** A 429/5xx without Retry-After backs off from the connect base (base × 2^attempt), not from the cap. */
    @Test fun serverRetryBacksOffFromTheBase() {
        // nextLong always returns the top of its range, so each jitter takes its largest value and
        // delays are predictable.
        val top = object : Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextLong(from: Long, until: Long) = until - 1
        }
        // Attempt 3 with base 100 ms: 100 × 2^3 = 800.
        assertEquals(800L, nextBackoffDelay(3, 100, 60_000, top))
        // Attempt 31 would be far above the 60 s cap, so the cap is returned.
        assertEquals(60_000L, nextBackoffDelay(31, 100, 60_000, top))
        // A base of 0 gives 0 whatever the attempt.
        assertEquals(0L, nextBackoffDelay(3, 0, 60_000, top))

        val sdk = connectTo(stub).apply { awaitScheduler() }
        val k = sdk.koinSDKInstance
        // A second service built from the running SDK's Koin dependencies, but with a 100 ms base
        // and the fixed Random, so its retry delay is known.
        val service = EllarixService(k.get(), k.get(), k.get(), k.inject(), k.get(), k.get(), k.get(), k.get(), k.get(),
            connectBackoffBaseMs = 100, backoffRandom = top)
        // A 503 with no Retry-After, so the delay comes from the backoff formula.
        stub.respondNext(Route.SESSION, 503)
        runBlocking { withTimeout(5_000) { service.connectWithAppToken().join() } }
        // drop(1) skips the session PUT made by connectTo.
        val (failed, opened) = stub.requests(Route.SESSION).drop(1)
        assertEquals(503 to 200, failed.status to opened.status)
        // At least 200 ms, which is 100 × 2^1 and far below the 60 s cap, so the delay grew from
        // the base; the upper bound leaves room for scheduling.
        assertTrue(opened.timeMs - failed.timeMs in 200L..3_000L)
    }
}
