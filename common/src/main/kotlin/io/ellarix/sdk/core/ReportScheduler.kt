/*
 * Replays crash data saved by an earlier app run to the server, on a coroutine scope that owns
 * every replay job. onLastSessionCrash launches a job that takes crashReplayMutex, checks the
 * pause flag and consent, and reads the events backup. It skips backups whose dedup token is
 * already recorded as delivered, and otherwise builds a request: it swaps a saved Kotlin stack
 * trace into the last Crash event and picks the session to report under. The request is sent
 * through retryManager, with an extra loop for HTTP 429. Only a success stores the delivery
 * markers and then clears the backups. cancelInFlightAndPause and resume toggle isPaused, which is
 * shared with running jobs.
 */
package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.EventsBackup
import io.ellarix.data.json.SessionInfo
import io.ellarix.data.timeline.Crash
import io.ellarix.data.timeline.TimelineEvent
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.config.allowsTransmission
import io.ellarix.sdk.http.HttpStatus
import io.ellarix.sdk.http.EllarixHttpClient
import io.ellarix.sdk.logger.InternalLogger
import io.ellarix.sdk.multiplatform.ioDispatcher

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Schedules and executes replay of crash data captured during a previous app lifetime.
 *
 * ## Coroutine scope and crash handling
 *
 * This class implements [CoroutineScope] with a tree-rooted scope:
 * - Runs on an explicit `dispatcher` (defaults to [ioDispatcher]).
 * - Uses a [SupervisorJob] so one child failure does not cancel the scope.
 * - Installs a [CoroutineExceptionHandler] that routes uncaught errors to [onFatalError].
 * - [close] (and [onFatalError]) cancel that scope.
 */
@EllarixInternalApi
class ReportScheduler(
    private val logger: InternalLogger,
    private val _client: kotlin.Lazy<EllarixHttpClient>,
    private val localDataManager: LocalDataManager,
    private val retryManager: RetryManager,
    private val dispatcher: CoroutineDispatcher = ioDispatcher,
    private val config: InternalConfig = InternalConfig(),
) : CoroutineScope {
    /**
     * Resolved from _client on first access, so the HTTP client is only built once a replay
     * actually reaches the send step.
     */
    private val client: EllarixHttpClient by _client

    /**
     * A second onLastSessionCrash waits here until the first replay ends, then usually finds the
     * backup cleared or its token already delivered.
     */
    private val crashReplayMutex = Mutex()

    // Written by the consent path and read by replay coroutines, hence `@Volatile`.
    @Volatile
    internal var isPaused: Boolean = false
        /**
         * Changed only by cancelInFlightAndPause and resume.
         */
        private set

    /**
     * Pausing cancels only the children of this job, so the scope keeps accepting launches.
     * Closing or a fatal error cancels the job itself, which is permanent.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * Receives exceptions that escape a launched replay coroutine; plain cancellation of a child
     * does not reach this handler.
     */
    private val errorHandler = CoroutineExceptionHandler { _, exception ->
        onFatalError("Uncaught exception in report task", exception)
    }

    override val coroutineContext: CoroutineContext =
        supervisorJob +
            dispatcher +
            errorHandler

    /**
     * Handles a fatal error in this scheduler.
     *
     * Logs the error (defensively — the logger itself could be the source of the crash) and
     * cancels [coroutineContext]. Subsequent [launchReportTask] calls become no-ops.
     */
    internal fun onFatalError(message: String, exception: Throwable) {
        try {
            logger.e("[ReportScheduler] Internal Error - $message", exception)
        } catch (e: Throwable) {
            // Logging must never prevent the cancellation below.
        }
        cancel("[ReportScheduler] Error - $exception")
    }

    private fun launchReportTask(block: suspend CoroutineScope.() -> Unit) {
        // The new coroutine becomes a child of supervisorJob, so pausing, closing and onFatalError
        // all reach it.
        launch(coroutineContext, block = block)
    }

    /**
     * Shuts down this scheduler and cancels all its coroutines.
     */
    fun close() {
        logger.d("[ReportScheduler] Shutdown")
        // Unlike cancelInFlightAndPause, this cancels the parent job, and resume cannot undo it.
        cancel("[ReportScheduler] Shutdown")
    }

    /**
     * Pauses crash replay and cancels in-flight replay work; replays started while paused are skipped.
     */
    fun cancelInFlightAndPause() {
        // The flag is set before the children are cancelled, so a replay still waiting on the
        // mutex, or between retry attempts, sees it and stops.
        isPaused = true
        supervisorJob.cancelChildren(
            CancellationException("[ReportScheduler] paused by consent revocation"),
        )
        logger.w("[ReportScheduler] paused — in-flight crash replay cancelled (consent revoked)")
    }

    /**
     * Resumes report delivery after consent is re-granted.
     */
    fun resume() {
        // Replays cancelled by the pause are not relaunched; their backup stays stored until the
        // next onLastSessionCrash call.
        isPaused = false
        logger.d("[ReportScheduler] resumed")
    }

    /**
     * Fire-and-forget. The two arguments are only used when the backup has no session or was never
     * connected.
     */
    fun onLastSessionCrash(
        currentSessionId: String? = null,
        currentSession: SessionInfo? = null,
    ) {
        launchReportTask {
            sendLastCrashReport(currentSessionId, currentSession)
        }
    }

    private suspend fun sendLastCrashReport(
        currentSessionId: String?,
        currentSession: SessionInfo?,
    ) {
        // Hold the lock across the entire crash-report send so two replays cannot interleave
        // for the same backup.
        crashReplayMutex.withLock {
            // Skip when paused or when consent no longer allows transmission.
            if (isPaused || !config.consentState.allowsTransmission()) {
                logger.w("[Crash] sendLastCrashReport skipped — paused=$isPaused consent=${config.consentState}")
                return@withLock
            }
            // No backup means there is nothing to replay.
            val crashBackup = localDataManager.readLastEventsBackup() ?: return@withLock
            val localReplayDedupToken = crashBackup.crashReplayDedupToken()
            // This covers a run that sent the data but failed to clear the backup: the backup is
            // now cleared without being sent again.
            if (crashBackup.isAlreadyDelivered(localReplayDedupToken)) {
                logger.i("[Crash] Previous session data already delivered — clearing kept local backup")
                clearCrashReplayBackupOrKeep()
                return@withLock
            }

            // A null request means no session could be resolved, so the backup is left for a later
            // launch.
            val request =
                buildCrashReplayRequest(
                    crashBackup = crashBackup,
                    localReplayDedupToken = localReplayDedupToken,
                    currentSessionId = currentSessionId,
                    currentSession = currentSession,
                ) ?: return@withLock

            sendCrashReplayWithRetries(request)
        }
    }

    private fun buildCrashReplayRequest(
        crashBackup: EventsBackup,
        localReplayDedupToken: String,
        currentSessionId: String?,
        currentSession: SessionInfo?,
    ): CrashReplayRequest? {
        // When a Kotlin trace was saved, it replaces the trace in the last Crash event; otherwise
        // the backed-up events are sent unchanged.
        val savedKotlinTrace = localDataManager.readKotlinStackTraceBackup()
        logSavedKotlinStackTrace(savedKotlinTrace)
        val eventsToSend =
            savedKotlinTrace?.let { stackTrace ->
                replaceCrashStackTrace(crashBackup.lastEvents, stackTrace)
            } ?: crashBackup.lastEvents

        val resolvedSession =
            resolveCrashReplaySession(
                crashBackup = crashBackup,
                currentSessionId = currentSessionId,
                currentSession = currentSession,
            ) ?: return null
        val sessionIdForUrl = resolvedSession.id
        logger.i("[Crash] Send previous session id:$sessionIdForUrl - events:${eventsToSend.size}")

        return CrashReplayRequest(
            events = eventsToSend,
            resolvedSession = resolvedSession,
            sessionIdForUrl = sessionIdForUrl,
            localReplayDedupToken = localReplayDedupToken,
        )
    }

    /**
     * Returns a new list and leaves the input untouched. Only the last Crash is rewritten: for [A,
     * Crash1, B, Crash2], index 3 gets the new trace and Crash1 keeps its own. The original time
     * and active screen are kept.
     */
    private fun replaceCrashStackTrace(
        events: List<TimelineEvent>,
        stackTrace: String,
    ): List<TimelineEvent> {
        val crashIdx = events.indexOfLast { it.content is Crash }
        if (crashIdx == -1) return events

        return events.toMutableList().apply {
            val crashEvent = get(crashIdx)
            val crashContent = crashEvent.content as Crash
            set(
                crashIdx,
                crashEvent.copy(
                    content =
                        Crash(
                            stackTrace,
                            crashContent.timeInMs,
                            crashContent.activeScreen,
                        ),
                ),
            )
        }
    }

    private fun logSavedKotlinStackTrace(stackTrace: String?) {
        if (stackTrace != null) {
            logger.d("=== Saved Kotlin Stack Trace (from previous crash) ===")
            // Only the first line is logged. An empty trace still yields one empty line, so
            // first() does not throw.
            logger.d(stackTrace.lineSequence().first())
            logger.d("=== End Saved Kotlin Stack Trace ===")
        } else {
            logger.d("No saved Kotlin stack trace found (signal-level crash?)")
        }
    }

    /**
     * A backup without a session borrows the current one, or yields null when there is none. A
     * backup that was never connected is rebound to currentSessionId when one is given. Any other
     * backup keeps its own session.
     */
    private fun resolveCrashReplaySession(
        crashBackup: EventsBackup,
        currentSessionId: String?,
        currentSession: SessionInfo?,
    ): SessionInfo? =
        when {
            crashBackup.session == null -> {
                currentSession?.also { session ->
                    logger.d("[Crash] Recovering pre-connect crash using current session: ${session.id}")
                } ?: run {
                    logger.w("[Crash] Pre-connect crash with no current session — keeping for next launch")
                    null
                }
            }
            !crashBackup.isConnected && currentSessionId != null -> {
                logger.d("[Crash] Rebinding pre-connect crash to current session: $currentSessionId")
                // Example: backup session "s1", not connected, and currentSessionId "s2" give a
                // copy of s1 with id "s2", which is also used in the URL.
                crashBackup.session.copy(id = currentSessionId)
            }
            else -> crashBackup.session
        }

    /**
     * retryCount only counts 429 rounds handled here, separate from whatever retries retryManager
     * performs inside one attempt.
     */
    private suspend fun sendCrashReplayWithRetries(request: CrashReplayRequest) {
        var retryCount = 0

        while (true) {
            // Null means the attempt threw and the error was already logged; the backup stays
            // stored.
            val attempt = sendCrashReplayAttemptOrKeep(request) ?: return
            val (httpStatus, retryAfter) = attempt

            if (httpStatus.isSuccess) {
                // The delivery marker is written before the backup is cleared, so if clearing
                // fails, the next launch takes the already-delivered path instead of resending.
                markCrashReplayDeliveredOrKeep(request.localReplayDedupToken)
                clearCrashReplayBackupOrKeep()
                return
            }

            // Up to three extra rounds after the first 429. The counter is raised before the wait,
            // so the logs read 1/3, 2/3, 3/3, and a fourth 429 falls through to the failure log.
            if (httpStatus.isTooManyRequests && retryCount < MAX_CRASH_REPORT_RETRIES) {
                retryCount++
                delayRateLimitedCrashReplay(retryCount, retryAfter)
                continue
            }

            // Any other outcome, such as 401, 403 or a non-success status returned by
            // retryManager, is only logged; the backup is kept.
            logCrashReplayFailure(httpStatus)
            return
        }
    }

    private suspend fun sendCrashReplayAttemptOrKeep(
        request: CrashReplayRequest,
    ): Pair<HttpStatus, Int?>? =
        try {
            // Every throwable goes to throwIfFatal first. If that returns, the error is logged and
            // turned into null. This includes the CancellationException raised by the consent gate
            // below.
            sendCrashReplayAttempt(request)
        } catch (e: Throwable) {
            throwIfFatal(e)
            // Transient network errors keep the events for the next launch at debug level;
            // other errors are logged at error level.
            if (isTransientNetworkError(e)) {
                logger.d("[Crash] Network error sending crash report: $e — keeping events for next session")
            } else {
                logger.e("[Crash] Failed to send previous session data after retries: $e", e)
            }
            null
        }

    /**
     * validResult marks success, 401, 403 and 429 as terminal, so a 429 is returned here and
     * handled by the outer loop rather than inside retryManager.
     */
    private suspend fun sendCrashReplayAttempt(
        request: CrashReplayRequest,
    ): Pair<HttpStatus, Int?> =
        retryManager.retryOnError(
            message = "[Crash] Send previous session",
            // Stop retrying on success, 401, 403 and 429.
            validResult = { (status, _) -> status.isTerminalCrashReplayStatus() },
        ) {
            // Abort the attempt if paused or consent no longer allows transmission.
            if (isPaused || !config.consentState.allowsTransmission()) {
                logger.w("[Crash] in-flight send aborted — paused=$isPaused consent=${config.consentState}")
                throw CancellationException(
                    "[Crash] consent gate revoked mid-retry — paused=$isPaused consent=${config.consentState}",
                )
            }
            // Returns the HTTP status together with an optional retry-after value used by the 429
            // loop.
            client.onSendCrashReport(
                request.events,
                request.resolvedSession,
                request.sessionIdForUrl,
            )
        }

    private data class CrashReplayRequest(
        val events: List<TimelineEvent>,
        val resolvedSession: SessionInfo,
        val sessionIdForUrl: String,
        val localReplayDedupToken: String,
    )

    /**
     * A backup counts as delivered when its token matches either the last token stored by
     * localDataManager or the delivered token recorded on the backup itself.
     */
    private fun EventsBackup.isAlreadyDelivered(localReplayDedupToken: String): Boolean =
        localReplayDedupToken == localDataManager.getLastDeliveredCrashToken() ||
            localReplayDedupToken == localReplayDeliveredToken

    private fun HttpStatus.isTerminalCrashReplayStatus(): Boolean =
        isSuccess ||
            isForbidden ||
            isUnauthorized ||
            isTooManyRequests

    /**
     * Each marker is written in its own runCatching, so a failure in the first write still lets
     * the second run.
     */
    private fun markCrashReplayDeliveredOrKeep(localReplayDedupToken: String) {
        // Flush each write right away so the delivery marker is persisted before the backup is cleared.
        runCatching {
            localDataManager.saveLastDeliveredCrashToken(localReplayDedupToken)
            localDataManager.forceSynchronize()
        }.onFailure {
            throwIfFatal(it)
            logger.e("[Crash] Sent previous session data but failed to store delivery marker", it)
        }
        runCatching {
            localDataManager.markLastCrashReplayDelivered(localReplayDedupToken)
            localDataManager.forceSynchronize()
        }.onFailure {
            throwIfFatal(it)
            logger.e("[Crash] Sent previous session data but failed to mark local backup delivered", it)
        }
    }

    private fun clearCrashReplayBackupOrKeep() {
        // Both backups are cleared in one block: if clearing the events backup throws, the
        // stack-trace backup is not cleared and the success message is not logged.
        runCatching {
            localDataManager.clearLastEventsBackup()
            localDataManager.clearKotlinStackTraceBackup()
            logger.i("[Crash] Successfully sent previous session data")
        }.onFailure {
            throwIfFatal(it)
            logger.e("[Crash] Sent previous session data but failed to clear local backup; keeping events", it)
        }
    }

    /**
     * Backups without a stored token get one derived from the session id and the event ids. For
     * example, session "s1" with events e1 and e2 gives "legacy:s1:e1,e2", and a null session
     * gives "legacy::e1,e2".
     */
    private fun EventsBackup.crashReplayDedupToken(): String =
        localReplayDedupToken
            ?: "legacy:${session?.id.orEmpty()}:${lastEvents.joinToString(",") { it.id }}"

    private suspend fun delayRateLimitedCrashReplay(
        retryCount: Int,
        retryAfter: Int?,
    ) {
        // retryAfter is used as a number of milliseconds as it stands; when it is absent, the wait
        // is 30000 ms.
        val delayMs = retryAfter?.toLong() ?: 30000L
        logger.w("[Crash] Rate limited (attempt $retryCount/$MAX_CRASH_REPORT_RETRIES), retrying in ${delayMs}ms")
        delay(delayMs)
    }

    private fun logCrashReplayFailure(status: HttpStatus) {
        // Checks run in order, so a status matching several flags gets the first message. Every
        // branch only logs and keeps the backup.
        when {
            status.isNetworkUnavailable -> logger.d("[Crash] Network unavailable — keeping events for next session")
            status.isTooManyRequests -> logger.e("[Crash] Rate limited - max retries exceeded, keeping events for next session")
            status.isUnauthorized -> logger.e("[Crash] Unauthorized (401) - invalid API key, keeping events for next session")
            status.isForbidden -> logger.e("[Crash] Forbidden (403) - access denied, keeping events for next session")
            else -> logger.e("[Crash] Failed to send crash report: HTTP ${status.code}")
        }
    }

    private companion object {
        /**
         * Counts only the extra 429 rounds in sendCrashReplayWithRetries, not the retries done
         * inside retryManager.
         */
        private const val MAX_CRASH_REPORT_RETRIES: Int = 3
    }
}
