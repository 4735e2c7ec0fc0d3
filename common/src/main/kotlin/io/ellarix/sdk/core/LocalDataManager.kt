/*
 * Persists SDK state across launches through a LocalDataProvider: a forbidden-until timestamp,
 * user and session ids, event backups, crash fallbacks, a connectivity-issue counter and the
 * consent state. The four backups each go through a ConsentAwareKv created on first use over the
 * lazily resolved provider. Every read and write on those backups passes the current consentState
 * and consentRequired from InternalConfig. Event backups are JSON-encoded EventsBackup values
 * written by one helper that retries a failed write with half the events. The event and native
 * crash readers clear their stored entry and return null when reading or decoding fails with an
 * error that throwIfFatal does not rethrow.
 */
package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.EventsBackup
import io.ellarix.data.json.SessionInfo
import io.ellarix.data.json.ellarixJson
import io.ellarix.data.timeline.TimelineEvent
import io.ellarix.sdk.config.ConsentState
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.multiplatform.KMPTools
import io.ellarix.sdk.storage.ConsentAwareKv
import io.ellarix.sdk.storage.LocalDataKey
import io.ellarix.sdk.storage.LocalDataProvider
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

/**
 * The provider arrives as a Lazy, so constructing the manager does not resolve storage; it is
 * first resolved when a method here touches localDataProvider.
 */
@EllarixInternalApi
class LocalDataManager(
    private val _localDataProvider: Lazy<LocalDataProvider>,
    private val internalConfig: InternalConfig =
        InternalConfig(),
) {
    private val localDataProvider: LocalDataProvider by lazy {
        _localDataProvider.value
    }

    companion object {
        /**
         * 24 hours in milliseconds: 24 × 3,600,000 = 86,400,000.
         */
        internal val DEFAULT_LIMIT = 24.toDuration(DurationUnit.HOURS).inWholeMilliseconds
        /**
         * saveLastEvents keeps only this many of the newest events.
         */
        private const val MAX_BACKUP_EVENTS = 1000
        /**
         * A failed event write is retried with half the events only when the list holds more than
         * this many events.
         */
        private const val MIN_EVENTS_FOR_QUOTA_RETRY = 100

        /**
         * Uses the enum descriptor's element name at the state's ordinal, so the stored string is
         * the serial name rather than the Kotlin constant name.
         */
        private fun consentSerialName(state: ConsentState): String = ConsentState.serializer().descriptor.getElementName(state.ordinal)
    }

    private val timeLimit = DEFAULT_LIMIT

    @Serializable
    private data class NativeCrashReport(
        val sessionId: String,
        val report: String,
    )

    private val json = ellarixJson

    private val pendingEventsKv by lazy {
        ConsentAwareKv(LocalDataKey.PENDING_EVENTS, LocalDataKey.PENDING_EVENTS_CONSENT_AWARE, localDataProvider)
    }
    private val lastEventsKv by lazy {
        ConsentAwareKv(LocalDataKey.LAST_EVENTS, LocalDataKey.LAST_EVENTS_CONSENT_AWARE, localDataProvider)
    }
    private val lastKotlinStackTraceKv by lazy {
        ConsentAwareKv(LocalDataKey.LAST_KOTLIN_STACK_TRACE, LocalDataKey.LAST_KOTLIN_STACK_TRACE_CONSENT_AWARE, localDataProvider)
    }
    private val nativeCrashReportKv by lazy {
        ConsentAwareKv(LocalDataKey.LAST_NATIVE_CRASH_REPORT, LocalDataKey.LAST_NATIVE_CRASH_REPORT_CONSENT_AWARE, localDataProvider)
    }

    /** Monotonically increasing version incremented on each pending events save */
    @Volatile
    var pendingEventsVersion: Int = 0
        /**
         * Callers can capture this value before flushing pending events and pass it to
         * clearPendingEventsIfVersion. A backup saved in between then changes the value and is not
         * cleared.
         */
        private set

    /**
     * Mark the app as forbidden from now until the time limit has passed.
     */
    internal fun isNowForbidden() {
        val forbiddenDate = KMPTools.getTimeInMs()
        // Stores the end of the ban window, for example now = 1,000 gives 86,401,000.
        localDataProvider.setIsForbidden(forbiddenDate.plus(timeLimit))
    }

    /**
     * Tell if the app has been recently forbidden.
     */
    internal fun hasBeenForbidden(): Boolean {
        val now = KMPTools.getTimeInMs()
        val forbiddenDate = localDataProvider.getIsForbidden()
        // The comparison is strict, so at exactly the stored instant the app is no longer
        // forbidden; a missing value means it was never forbidden.
        return forbiddenDate != null && (now < forbiddenDate)
    }

    /**
     * Return app forbidden Date.
     */
    internal fun forbiddenDate(): Long? = localDataProvider.getIsForbidden()

    internal fun saveLastEvents(
        session: SessionInfo?,
        lastEvents: List<TimelineEvent>,
        connected: Boolean,
        localReplayDedupToken: String? = null,
    ) {
        // For 1,500 events this keeps the last 1,000, indices 500 to 1,499.
        val limitedEvents = lastEvents.takeLast(MAX_BACKUP_EVENTS)
        saveEventsWithQuotaResilience(session, limitedEvents, connected, localReplayDedupToken, null, lastEventsKv)
    }

    /**
     * Rewrites the stored backup unchanged except for the delivered-token field; with no readable
     * backup nothing is written.
     */
    internal fun markLastCrashReplayDelivered(localReplayDedupToken: String) {
        val backup = readLastEventsBackup() ?: return
        saveEventsWithQuotaResilience(
            backup.session,
            backup.lastEvents,
            backup.isConnected,
            backup.localReplayDedupToken,
            localReplayDedupToken,
            lastEventsKv,
        )
    }

    internal fun readLastEventsBackup(): EventsBackup? =
        runCatching {
            // runCatching is inline, so this return leaves readLastEventsBackup with null and does
            // not reach the clearing branch.
            val s = lastEventsKv.read(internalConfig.consentState, internalConfig.consentRequired) ?: return null
            // The nullable serializer lets a stored JSON null decode to null instead of failing.
            json.decodeFromString(EventsBackup.serializer().nullable, s)
        }.getOrElse {
            it.throwIfFatal()
            // A corrupt last-events backup also drops the Kotlin stack trace fallback. Errors from
            // the clearing step are swallowed unless fatal.
            runCatching {
                lastEventsKv.clear()
                lastKotlinStackTraceKv.clear()
            }.onFailure { clearErr -> clearErr.throwIfFatal() }
            null
        }

    internal fun clearLastEventsBackup() {
        lastEventsKv.clear()
    }

    // Setters & getters - UserId
    internal fun setUserID(userId: String) {
        localDataProvider.setUserId(userId)
    }

    internal fun getUserID(): String? = localDataProvider.getUserId()

    internal fun newUserId(): String {
        // The id is the "userId_" prefix plus a fresh UUID, and it is stored before it is
        // returned.
        val id = "userId_${KMPTools.getUUID()}"
        setUserID(id)
        return id
    }

    // Setters & getters - SessionId

    internal fun getLastSessionId(): String? = localDataProvider.getLastSessionId()

    internal fun saveLastSessionId(sessionId: String) {
        localDataProvider.saveLastSessionId(sessionId)
    }

    internal fun clearLastSessionId() {
        localDataProvider.clearLastSessionId()
    }

    // Setters & getters - Kotlin StackTrace Fallback

    internal fun saveKotlinStackTraceBackup(stackTrace: String) {
        // Unlike the native crash fallback, this write is not followed by forceSynchronize.
        lastKotlinStackTraceKv.write(stackTrace, internalConfig.consentState, internalConfig.consentRequired)
    }

    internal fun readKotlinStackTraceBackup(): String? = lastKotlinStackTraceKv.read(internalConfig.consentState, internalConfig.consentRequired)

    internal fun clearKotlinStackTraceBackup() {
        lastKotlinStackTraceKv.clear()
    }

    // Setters & getters - Crash Dedup Token

    internal fun saveLastDeliveredCrashToken(token: String) {
        localDataProvider.saveLastDeliveredCrashToken(token)
    }

    internal fun getLastDeliveredCrashToken(): String? = localDataProvider.getLastDeliveredCrashToken()

    // Setters & getters - Native Crash Report Fallback

    internal fun saveNativeCrashReportBackup(
        sessionId: String,
        report: String,
    ) {
        nativeCrashReportKv.write(
            json.encodeToString(NativeCrashReport.serializer(), NativeCrashReport(sessionId, report)),
            internalConfig.consentState,
            internalConfig.consentRequired,
        )
        // Flushes right away, so the report is on disk before control returns.
        localDataProvider.forceSynchronize()
    }

    internal fun readNativeCrashReportBackup(): Pair<String, String>? =
        runCatching {
            val s = nativeCrashReportKv.read(internalConfig.consentState, internalConfig.consentRequired) ?: return null
            val r = json.decodeFromString(NativeCrashReport.serializer(), s)
            // The pair's first value is the session id and its second is the report.
            r.sessionId to r.report
        }.getOrElse {
            it.throwIfFatal()
            // A failure while clearing is ignored unless fatal, so the caller still gets null.
            runCatching { clearNativeCrashReportBackup() }.onFailure { clearErr -> clearErr.throwIfFatal() }
            null
        }

    internal fun clearNativeCrashReportBackup() {
        nativeCrashReportKv.clear()
    }

    // Setters & getters - Pending Events Backup

    internal fun savePendingEventsBackup(
        session: SessionInfo,
        events: List<TimelineEvent>,
        connected: Boolean,
    ) {
        // The version is bumped before the write, so it changes even when the write then throws.
        pendingEventsVersion++
        saveEventsWithQuotaResilience(session, events, connected, null, null, pendingEventsKv)
    }

    internal fun readPendingEventsBackup(): EventsBackup? =
        runCatching {
            val s = pendingEventsKv.read(internalConfig.consentState, internalConfig.consentRequired) ?: return null
            json.decodeFromString(EventsBackup.serializer().nullable, s)
        }.getOrElse {
            it.throwIfFatal()
            runCatching { pendingEventsKv.clear() }.onFailure { clearErr -> clearErr.throwIfFatal() }
            null
        }

    internal fun clearPendingEventsBackup() {
        pendingEventsKv.clear()
    }

    /**
     * Copies the consent-aware payloads of every backup down to legacy storage
     * (see [ConsentAwareKv.promoteConsentAwareToLegacy]), then flushes.
     *
     * @param replaceLegacy forwarded to [ConsentAwareKv.promoteConsentAwareToLegacy].
     */
    internal fun promoteConsentAwareDataToLegacy(replaceLegacy: Boolean) {
        // Each of the four backups is promoted in turn before the single flush at the end.
        pendingEventsKv.promoteConsentAwareToLegacy(replaceLegacy)
        lastEventsKv.promoteConsentAwareToLegacy(replaceLegacy)
        lastKotlinStackTraceKv.promoteConsentAwareToLegacy(replaceLegacy)
        nativeCrashReportKv.promoteConsentAwareToLegacy(replaceLegacy)
        localDataProvider.forceSynchronize()
    }

    internal fun clearPendingEventsIfVersion(expectedVersion: Int) {
        // If a save happened since the caller captured the version (3 captured, now 4), nothing is
        // cleared.
        if (pendingEventsVersion == expectedVersion) {
            pendingEventsKv.clear()
            localDataProvider.forceSynchronize()
        }
    }

    /** Flush any pending disk writes. */
    internal fun forceSynchronize() {
        localDataProvider.forceSynchronize()
    }

    // Setters & getters - Check Connectivity Issues

    internal fun getConnectivityIssues(): Int =
        nonFatalOrNull {
            localDataProvider.getConnectivityIssues()
        } ?: 0

    /**
     * Called once a ping has reached the gateway: the connectivity issues it reported are
     * delivered, so the count starts again from zero.
     */
    internal fun onPingDelivered() {
        clearConnectivityIssues()
    }

    /**
     * Serializes increment and clear so that the read-then-clear in clearConnectivityIssues cannot
     * interleave with an increment.
     */
    private val connectivityLock = ReentrantLock()

    internal fun incrementConnectivityIssues() {
        connectivityLock.withLock {
            nonFatalOrNull {
                localDataProvider.incrementConnectivityIssues()
            }
        }
    }

    internal fun clearConnectivityIssues() {
        connectivityLock.withLock {
            nonFatalOrNull {
                // The clear is skipped when the stored count is already zero.
                if (localDataProvider.getConnectivityIssues() != 0) localDataProvider.clearConnectivityIssues()
            }
        }
    }

    /**
     * Save events safely, handling a failing write (e.g. storage quota exceeded).
     * If writing the full payload fails and there are more than [MIN_EVENTS_FOR_QUOTA_RETRY] events,
     * the write is retried once with the last half of the events; if that fails too, the original
     * error is rethrown.
     */
    private fun saveEventsWithQuotaResilience(
        session: SessionInfo?,
        events: List<TimelineEvent>,
        connected: Boolean,
        localReplayDedupToken: String?,
        localReplayDeliveredToken: String?,
        kv: ConsentAwareKv,
    ) {
        // The full list is tried first; the retry below builds a second backup from the truncated
        // list.
        val backup = EventsBackup(session, events, connected, localReplayDedupToken, localReplayDeliveredToken)
        try {
            kv.write(
                json.encodeToString(EventsBackup.serializer(), backup),
                internalConfig.consentState,
                internalConfig.consentRequired,
            )
        } catch (e: Throwable) {
            e.throwIfFatal()
            // Integer division sets the retry size. For example, 101 events retry with the last
            // 50, while exactly 100 events skip the retry and rethrow.
            if (events.size > MIN_EVENTS_FOR_QUOTA_RETRY) {
                val truncated = events.takeLast(events.size / 2)
                try {
                    kv.write(
                        json.encodeToString(
                            EventsBackup.serializer(),
                            EventsBackup(session, truncated, connected, localReplayDedupToken, localReplayDeliveredToken),
                        ),
                        internalConfig.consentState,
                        internalConfig.consentRequired,
                    )
                    return
                } catch (retryErr: Throwable) {
                    // A non-fatal retry error is discarded; the original error is the one rethrown
                    // below.
                    retryErr.throwIfFatal()
                }
            }
            throw e
        }
    }

    // ─── Consent state persistence ────────────────────────
    // Stored via the generic string capability on [LocalDataProvider], not [ConsentAwareKv].

    internal fun saveConsentState(state: ConsentState) {
        // DISABLED is build-time-implied from consentRequired = false at boot; it must not be persisted.
        check(state != ConsentState.DISABLED) {
            "ConsentState.DISABLED MUST NOT be persisted \u2014 it is build-time-implied from `consentRequired = false` at boot."
        }
        // The serial name is stored, so getConsentState matches against the same names.
        val persisted = consentSerialName(state)
        localDataProvider.setString(LocalDataKey.CONSENT_STATE, persisted)
        // The flush happens before the read-back check, so the check sees what the provider kept
        // after synchronizing.
        localDataProvider.forceSynchronize()
        // Confirm the provider persists through the generic capability (fails fast otherwise).
        check(localDataProvider.getString(LocalDataKey.CONSENT_STATE) == persisted) {
            "LocalDataProvider must persist CONSENT_STATE via generic getString/setString."
        }
    }

    internal fun getConsentState(): ConsentState? {
        val raw = localDataProvider.getString(LocalDataKey.CONSENT_STATE) ?: return null
        // A stored string that matches no entry's serial name yields null.
        return ConsentState.entries.firstOrNull { consentSerialName(it) == raw }
    }

    /** Delete every key except [LocalDataKey.CONSENT_STATE], then flush. */
    internal fun clearAllExceptConsent() {
        // Every LocalDataKey entry is removed, consent-aware keys included; only CONSENT_STATE
        // survives.
        for (key in LocalDataKey.entries) {
            if (key != LocalDataKey.CONSENT_STATE) {
                localDataProvider.remove(key)
            }
        }
        localDataProvider.forceSynchronize()
    }
}
