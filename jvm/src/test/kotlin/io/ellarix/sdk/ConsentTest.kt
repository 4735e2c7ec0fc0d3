/*
 * Tests consent handling against a gateway stub: events and the user id are held while consent is
 * PENDING and sent once GRANTED, the decision is stored and read back on the next start, and a
 * revoke wipes stored data except the consent. Boot recovery is checked for each stored consent
 * value with and without the requirement, along with the pre-boot action queue's collapsing and
 * its cap, and the scheduler's gate for each state. Each test clears Settings and the pre-boot
 * queue first, because that queue is held by EllarixCore's companion and would otherwise carry
 * over between tests.
 */
package io.ellarix.sdk

import com.russhwolf.settings.Settings
import io.ellarix.sdk.PendingPreBootAction.ForgetMe
import io.ellarix.sdk.PendingPreBootAction.SetConsent
import io.ellarix.sdk.PendingPreBootAction.SetUserId
import io.ellarix.sdk.config.ConsentState
import io.ellarix.sdk.config.Environment
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import io.ellarix.stubs.StubAppConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

class ConsentTest {
    /**
     * The app config sets the scheduler's ticks 60 s apart.
     */
    private val stub = GatewayStub(tokens = setOf("t"), appConfig = StubAppConfig(refreshRate = 60_000), log = {}).start()
    private val settings = Settings()

    /**
     * The pre-boot queue lives on the companion, so it survives from one test to the next unless
     * cleared.
     */
    @Before fun clean() { settings.clear(); EllarixCore.clearPendingPreBootActionsForTest() }
    @After fun stop() { EllarixCore.getDefaultInstanceOrNull()?.close(); stub.stop() }

    /**
     * The requirement is set before connect so that boot recovery sees it.
     */
    private fun sdk(required: Boolean) = EllarixCoreSDK.setup("t", "1.0")
        .setEnvironment(Environment.Custom(stub.baseUrl, stub.baseUrl))
        .also { it.internalConfig.consentRequired = required }

    /** Connects and waits until the session is up (the scheduler starts right after). */
    private fun connected(sdk: EllarixCore) = sdk.also {
        // The 200 ms pause gives the scheduler time to start after the session is up.
        it.connect(); until { it.internalConfig.isSessionActive == true }; Thread.sleep(200)
    }
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }
    /**
     * The status code of a send the test triggers itself; 0 means no request was made, as the
     * asserts on sent() confirm.
     */
    private fun flush(sdk: EllarixCore) = runBlocking { sdk.core.sendCurrentEvents() }.first.code
    private fun sent() = stub.requests(Route.TIMELINE_EVENTS).joinToString { it.body.orEmpty() }

    /** J3: held while PENDING, sent after GRANTED; the decision survives a restart; a revoke wipes. */
    @Test fun consentGatesSendingAndSurvivesRestart() {
        val first = sdk(required = true)
        first.setUserId("user-1") // before boot recovery: queued, then held under PENDING
        connected(first)
        assertTrue(first.isConsentRequired)
        // No decision is reported while consent is pending.
        assertNull(first.consent)
        first.log("held")
        // The log is held: the flush makes no request and nothing has reached the stub.
        assertEquals(0, flush(first))
        assertEquals("", sent())
        first.setConsent(EllarixConsent.GRANTED)
        // Polled until a flush succeeds, and the held log and the queued user id then arrive
        // together.
        until { flush(first) == 200 }
        assertTrue("held" in sent() && "user-1" in sent())
        first.close()

        // Dropping the first run's requests leaves only the second instance's sessions for the
        // comparison below.
        stub.clear()
        val second = connected(sdk(required = true))
        // The grant and the user id are read back from storage by the new instance.
        assertEquals(EllarixConsent.GRANTED, second.consent)
        assertEquals("user-1", settings.getStringOrNull("USER_ID"))
        second.setConsent(EllarixConsent.NOT_GRANTED)
        // The revoke leaves only the consent entry in storage.
        assertEquals(setOf("CONSENT_STATE"), settings.keys)
        second.setUserId("user-2")
        second.log("refused")
        assertEquals(0, flush(second))
        assertEquals("", sent())
        // A user id set after the revoke is not stored.
        assertNull(settings.getStringOrNull("USER_ID"))
        // a grant after the revoke opens a fresh session
        second.setConsent(EllarixConsent.GRANTED)
        until { flush(second) == 200 }
        // Exactly two session requests: the second instance's connect and the one opened by the
        // new grant.
        val (old, new) = stub.requests(Route.SESSION).map { it.sessionId }
        assertNotEquals(old, new)
        // The latest request of any route already uses the new session.
        assertEquals(new, stub.requests.last().sessionId)
    }

    @Test fun bootRecoveryFollowsThePersistedState() {
        // Clears storage, seeds a stored consent value and other keys, runs boot recovery on a
        // fresh instance and returns the state it settled on.
        fun boot(persisted: String?, required: Boolean, vararg stored: Pair<String, String>): ConsentState {
            settings.clear()
            persisted?.let { settings.putString("CONSENT_STATE", it) }
            stored.forEach { (k, v) -> settings.putString(k, v) }
            val core = EllarixCoreSDK().also { it.internalConfig.consentRequired = required }
            core.applyConsentBootRecovery()
            return core.internalConfig.consentState.also { core.close() }
        }
        assertEquals(ConsentState.PENDING, boot(null, required = true))
        // With the requirement and nothing stored, PENDING is also written to storage.
        assertEquals("pending", settings.getStringOrNull("CONSENT_STATE"))
        assertEquals(ConsentState.DISABLED, boot(null, required = false))
        // Without the requirement nothing is written.
        assertEquals(emptySet<String>(), settings.keys)
        assertEquals(ConsentState.PENDING, boot("pending", required = true))
        assertEquals(ConsentState.DISABLED, boot("pending", required = false))
        // A stored DISABLED holds even when the requirement is now set, while an unrecognised
        // stored value falls back to PENDING.
        assertEquals(ConsentState.DISABLED, boot("disabled", required = true))
        assertEquals(ConsentState.PENDING, boot("unknown", required = true))
        // a revoke on disk holds even without the requirement, and wipes all but the consent
        assertEquals(ConsentState.NOT_GRANTED, boot("not_granted", required = false, "USER_ID" to "u", "PENDING_EVENTS" to "x"))
        assertEquals(setOf("CONSENT_STATE"), settings.keys)
        // a grant promotes what was held under PENDING, keeping what legacy storage already has
        assertEquals(ConsentState.GRANTED, boot("granted", required = true,
            "PENDING_EVENTS_CONSENT_AWARE" to "held", "LAST_EVENTS" to "old", "LAST_EVENTS_CONSENT_AWARE" to "new"))
        // The held events move to PENDING_EVENTS, while LAST_EVENTS keeps "old" because it already
        // had a value.
        assertEquals("held", settings.getStringOrNull("PENDING_EVENTS"))
        assertEquals("old", settings.getStringOrNull("LAST_EVENTS"))
        // Both consent-aware keys are gone after the grant.
        assertEquals(setOf("CONSENT_STATE", "PENDING_EVENTS", "LAST_EVENTS"), settings.keys)
        // forgetMe before boot is queued, applied after it: revoked and wiped even without the requirement
        settings.clear(); settings.putString("USER_ID", "u")
        val core = EllarixCoreSDK()
        // Called before boot recovery, so it only enters the queue and takes effect during
        // recovery.
        core.forgetMe()
        core.applyConsentBootRecovery()
        assertEquals(EllarixConsent.NOT_GRANTED, core.consent)
        // USER_ID is wiped; only the consent entry remains, set to not_granted.
        assertEquals(mapOf("CONSENT_STATE" to "not_granted"), settings.keys.associateWith { settings.getStringOrNull(it) })
        core.close()
    }

    @Test fun preBootQueueCollapsesRepeatsAndKeepsForgetMeOnOverflow() {
        listOf(SetUserId("a"), SetUserId("b"), SetConsent(EllarixConsent.GRANTED), SetConsent(EllarixConsent.NOT_GRANTED),
            ForgetMe, ForgetMe, SetUserId("c")).forEach(EllarixCore::enqueuePreBootAction)
        // Repeats collapse to their latest value, the two ForgetMe become one, and SetUserId("c")
        // stays separate from "b" because other actions stand between them.
        assertEquals(listOf(SetUserId("b"), SetConsent(EllarixConsent.NOT_GRANTED), ForgetMe, SetUserId("c")),
            EllarixCore.snapshotPendingPreBootActionsForTest())
        EllarixCore.clearPendingPreBootActionsForTest()
        EllarixCore.enqueuePreBootAction(ForgetMe)
        // Alternating kinds means no two neighbours are alike, so nothing collapses and the 121
        // actions exceed the cap.
        repeat(120) { EllarixCore.enqueuePreBootAction(if (it % 2 == 0) SetUserId("u$it") else SetConsent(EllarixConsent.GRANTED)) }
        val queue = EllarixCore.snapshotPendingPreBootActionsForTest()
        // The cap is 100; ForgetMe stays first and the newest action, SetConsent from index 119,
        // stays last.
        assertEquals(100, queue.size)
        assertEquals(ForgetMe, queue.first())
        assertEquals(SetConsent(EllarixConsent.GRANTED), queue.last())
    }

    @Test fun schedulerSendsNothingWhilePendingOrNotGranted() {
        val sdk = connected(sdk(required = false))
        // Consent not required means DISABLED, which sends.
        until { flush(sdk) == 200 } // DISABLED sends
        val before = stub.requests.size
        for (state in listOf(ConsentState.PENDING, ConsentState.NOT_GRANTED)) {
            // Setting the state directly, not through setConsent, tests only the scheduler's gate;
            // the final assert shows the logs from both states were kept.
            sdk.internalConfig.consentState = state
            sdk.log("under $state")
            assertEquals(0, flush(sdk))
        }
        // No request reached the stub under PENDING or NOT_GRANTED.
        assertEquals(before, stub.requests.size)
        sdk.internalConfig.consentState = ConsentState.GRANTED
        assertEquals(200, flush(sdk))
        assertTrue("under PENDING" in sent() && "under NOT_GRANTED" in sent())
    }
}
