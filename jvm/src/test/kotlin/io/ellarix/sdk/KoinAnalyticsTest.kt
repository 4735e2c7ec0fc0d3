/*
 * Tests the bridge from Koin's logging into SDK events. One test runs analytics() end to end
 * against a local GatewayStub. Another feeds KoinMessageParser one line of each kind Koin logs and
 * checks the ParsedKoinEvent it yields. The tracker test passes parsed lines straight into
 * KoinResolutionTracker, so the line order there stands for the order Koin logs them. The last
 * test checks how EllarixKoinLogger chains to an app logger and takes back Koin's logger slot.
 */
package io.ellarix.sdk

import io.ellarix.data.timeline.FactoryKind
import io.ellarix.data.timeline.KoinResolution
import io.ellarix.data.timeline.KoinResolutionActionType.CREATE
import io.ellarix.data.timeline.KoinResolutionActionType.GET
import io.ellarix.data.timeline.KoinResolutionActionType.NOT_FOUND
import io.ellarix.data.timeline.ResolutionErrorType
import io.ellarix.sdk.analytics.koin.EllarixKoinLogger
import io.ellarix.sdk.analytics.koin.KoinMessageParser
import io.ellarix.sdk.analytics.koin.KoinResolutionTracker
import io.ellarix.sdk.analytics.koin.ParsedKoinEvent.*
import io.ellarix.sdk.analytics.koin.analytics
import io.ellarix.sdk.analytics.koin.analyticsLogger
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.core.OrderIdManager
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import io.ellarix.stubs.StubAppConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.*
import org.junit.Test
import org.koin.core.logger.Level
import org.koin.core.logger.Logger
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class KoinAnalyticsTest {
    /**
     * Screen needs Api and Api needs Repo, so resolving Screen creates three instances. The
     * expected "3 dependencies - 3 new instances" title counts exactly these.
     */
    class Repo; class Api(val repo: Repo); class Screen(val api: Api)

    /**
     * Polls every 50 ms for up to 15 s and returns the first non-null value the block gives. A
     * timeout throws AssertionError, which fails the test.
     */
    private fun <T : Any> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) { what()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    /** J7: analytics() in an app's Koin (key from the class-path `ellarix.key`) turns Koin's lines into KOIN events. */
    @Test fun koinLinesReachTheGatewayAsKoinEvents() {
        // The accepted token must equal the key analytics() loads. A 500 ms refresh rate gets
        // batches and pings out quickly.
        val stub = GatewayStub(tokens = setOf("test-api-key"), appConfig = StubAppConfig(refreshRate = 500), log = {}).start()
        val app = koinApplication {
            // Points both gateway URLs at the stub before the SDK connects.
            analytics(onConfig = { it.setEnvironment(Environment.Custom(stub.baseUrl, stub.baseUrl)) })
            modules(module {
                single { Repo() }; factory { Api(get()) }; single { Screen(get()) }
                // A scoped definition under qualifier "S" lets the test create and close a scope,
                // which yields the "Scope create" and "Scope drop" titles.
                scope(named("S")) { scoped { Repo() } }
            })
        }
        try {
            app.koin.get<Screen>()
            app.koin.createScope("s1", named("S")).close()
            val events = await { stub.requests(Route.TIMELINE_EVENTS).firstOrNull() }.json!!.jsonObject["events"]!!.jsonArray
            // Exactly one session request must have been made during the run.
            assertTrue(stub.requests(Route.SESSION).single().json.toString().contains("\"versionName\":\"1.2.3\""))
            val titles = events.map { it.jsonObject["title"]!!.jsonPrimitive.content }
            assertTrue(titles.toString(), titles.containsAll(listOf("Index", "Modules loaded", "Eager instances",
                "${Screen::class.java.name} - 3 dependencies - 3 new instances created", "Scope create: s1", "Scope drop: s1")))
            // runCatching absorbs Koin's failure for the missing String definition, so the test
            // can go on and check the pings.
            runCatching { app.koin.get<String>() } // no definition: never closes, so the pings report it
            val ping = await { stub.requests(Route.PING).firstNotNullOfOrNull { it.json as? JsonObject } }
            // The pending count is sent as a JSON number, and jsonPrimitive.content reads it as
            // the text "1".
            assertEquals("1", ping["unresolvedResolution"]!!.jsonObject["pendingResolutions"]!!.jsonPrimitive.content)
        } finally {
            EllarixCore.getDefaultInstanceOrNull()?.close()
            app.close(); stub.stop()
        }
    }

    @Test fun parserReadsEachKoinLineKind() {
        val p = KoinMessageParser()
        // A qualified get is keyed "A:q" and keeps its qualifier and scope id. A created singleton
        // is keyed by its type plus its bound types joined by colons. Lines the tracker needs give
        // Ignore or Param, and an unrecognised shape comes back whole as KoinLog.
        mapOf(
            "(+) index 'A::_root_' -> '[Singleton: 'A',binds:I,J]'" to Index("A", "Singleton"),
            "Started 4 definitions in 16.565 ms" to ModulesLoad(16.565),
            "loaded 4 definitions in 2 ms" to ModulesLoad(2.0),
            "Create eager instances ..." to Ignore,
            "Created eager instances in 0.537 ms" to EagerCreate(0.537),
            "|- 'I'..." to StartGet("I"),
            "|- 'A' with qualifier 'q' - scope:'sid'..." to StartGet("A:q", "q", "sid"),
            "| (+) '[Singleton: 'A',binds:I,J]'" to Create("A:I:J", listOf("I", "J"), FactoryKind.Singleton),
            "| (+) '[Scoped: 'B',scope:S]'" to Create("B", emptyList(), FactoryKind.Scoped, "S"),
            "|- 'I' in 2.63 ms" to EndGet("I", 2.63),
            "|- ? t:'P' - q:'null' look in injected parameters" to Ignore,
            "| >> parameters DefinitionParameters[3]" to Param,
            "| (+) Scope - id:'x' q:'Y'" to ScopeCreate("x"),
            "|- (-) Scope - id:'x'" to ScopeDrop("x"),
            "|- Scope source set id:'x' -> 'y'" to Ignore,
            "| Scope 'Y' not defined. Creating it ..." to KoinLog("| Scope 'Y' not defined. Creating it ..."),
            "* No instance found for type 'A' on scope 'x'" to Ignore,
        ).forEach { (line, expected) -> assertEquals(line, expected, p.parse(line)) }
    }

    @Test fun nestedOrphanedAndUnclosedResolutions() {
        val p = KoinMessageParser()
        val t = KoinResolutionTracker(OrderIdManager())
        // Parses each line, passes it to the tracker as logged on the given thread, and gathers
        // every event the tracker emits.
        fun feed(thread: String, vararg lines: String) = lines.flatMap { t.onEvent(p.parse(it), thread, "d") }

        // index lines are merged into one event, emitted before the next other event
        val start = feed("main", "(+) index 'A::_root_' -> '[Singleton: 'A']'", "(+) index 'B::_root_' -> '[Factory: 'B']'",
            "Started 2 definitions in 1.0 ms")
        // Three input lines yield only two events, because both index lines go into the single
        // Index event.
        assertEquals(listOf("Index", "Modules loaded"), start.map { it.title })
        // C never closes: it becomes a NOT_FOUND child of B when B closes; nothing is emitted until A closes
        assertEquals(emptyList<Any>(), feed("main", "|- 'A'...", "| (+) '[Singleton: 'A']'", "|- 'B'...", "|- 'C'...",
            "|- 'B' in 1.5 ms", "|- 'Z' in 1 ms"))
        // "D" opens on another thread and is tracked apart from main. Together with "C", still
        // open, that makes two pending resolutions.
        feed("worker", "|- 'D'...")
        assertEquals(2, t.currentPingPayload()!!.unresolvedResolution!!.pendingResolutions)
        // Closing "A" releases its whole tree at once as one KoinResolution.
        val a = feed("main", "|- 'A' in 3 ms").single().content as KoinResolution
        // Following first children walks A to B to C. A was created, B was only fetched, and C,
        // never closed, became NOT_FOUND.
        assertEquals(listOf(CREATE, GET, NOT_FOUND), generateSequence(a) { it.childComponents.firstOrNull() }.map { it.resolutionType }.toList())
        // complexity counts the three nodes, and B keeps its own 1.5 ms.
        assertEquals(3, a.complexity); assertEquals(1.5, a.childComponents[0].timeInMs!!, 0.0)
        t.recordDroppedKoinMessage()
        // Once A's tree has gone out only "D" is still pending, and the dropped counter shows the
        // single recorded drop.
        t.currentPingPayload()!!.let { assertEquals(1, it.unresolvedResolution!!.pendingResolutions); assertEquals(1, it.droppedMessages) }
        // at shutdown an open resolution is sent with a closing error
        val d = t.flush().single().content as KoinResolution
        assertEquals("D" to ResolutionErrorType.NO_RESOLUTION_CLOSING, d.component.name to d.error!!.type)
        // After a session reset there is nothing to report, so the ping payload is null.
        t.resetCountersForNewSession(); assertNull(t.currentPingPayload())
    }

    @Test fun loggerFeedsItsDelegateAndComesBackAfterAnOverride() {
        val sdk = EllarixCoreSDK()
        class Recording(level: Level) : Logger(level) {
            val seen = mutableListOf<String>()
            override fun display(level: Level, msg: String) { seen += msg }
        }
        try {
            val appLogger = Recording(Level.INFO)
            val koin = koinApplication { }.koin
            // Installs an EllarixKoinLogger as Koin's logger, with appLogger as its delegate.
            koin.analyticsLogger(appLogger, sdk)
            val ours = koin.logger as EllarixKoinLogger
            // the delegate's own level gates it, not the Ellarix logger's
            ours.display(Level.DEBUG, "debug"); ours.display(Level.ERROR, "error")
            // appLogger is set to INFO, so only the ERROR line reaches it even though the Ellarix
            // logger was given both.
            assertEquals(listOf("error"), appLogger.seen)
            // one attach per SDK: a second one leaves Koin's logger alone
            koin.analyticsLogger(null, sdk); assertSame(ours, koin.logger)
            // the app replaces Koin's logger: the SDK puts its own back and chains the app's behind it
            val later = Recording(Level.DEBUG)
            koin.setupLogger(later)
            // Taking the slot back is not immediate, so the test polls until Koin's logger is the
            // Ellarix one again.
            await { koin.logger.takeIf { it === ours } }
            // a delegate whose chain leads back to this logger is refused (no loop)
            ours.wrapLogger(EllarixKoinLogger(ours, sdk.service))
            ours.display(Level.INFO, "after")
            // The refused wrapper leaves "later" as the delegate, so "after" reaches it.
            assertEquals(listOf("after"), later.seen)
        } finally {
            // Closing in finally releases the SDK even when an assertion fails.
            sdk.close()
        }
    }
}
