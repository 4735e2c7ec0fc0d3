package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.AppConfig
import io.ellarix.data.timeline.AbstractEventContent
import io.ellarix.data.timeline.ActiveScreenSnapshot
import io.ellarix.data.timeline.AppState
import io.ellarix.data.timeline.KoinIndex
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.TimelineCategory
import io.ellarix.data.timeline.TimelineEvent
import io.ellarix.data.timeline.UiInteraction
import io.ellarix.data.timeline.UiPerformance
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.autoInstallPlatformLifecycle
import io.ellarix.sdk.analytics.koin.EllarixKoinLogger
import io.ellarix.sdk.analytics.koin.KoinMessageParser
import io.ellarix.sdk.analytics.koin.KoinResolutionTracker
import io.ellarix.sdk.analytics.koin.analyticsLogger
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.http.HttpStatus
import io.ellarix.sdk.http.EllarixHttpClient
import io.ellarix.sdk.http.wireEventTypeName
import io.ellarix.sdk.logger.DiagnosticSink
import io.ellarix.sdk.logger.InternalLogger
import io.ellarix.sdk.multiplatform.KMPTools
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.serialization.descriptors.SerialDescriptor
import org.koin.core.Koin
import org.koin.core.instance.FactoryInstanceFactory
import org.koin.core.instance.ScopedInstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.logger.Logger
import org.koin.mp.KoinPlatformTools
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

@EllarixInternalApi
class EllarixService internal constructor(
    internal val logger: InternalLogger,
    internal val core: CoreScheduler,
    private val report: ReportScheduler,
    internal val _client: Lazy<EllarixHttpClient>,
    private val localDataManager: LocalDataManager,
    private val timelineFactory: TimelineEventFactory,
    val config: InternalConfig,
    internal val parser: KoinMessageParser,
    internal val tracker: KoinResolutionTracker,
    internal val connectBackoffBaseMs: Long = 2_000L,
    internal val connectBackoffCapMs: Long = 60_000L,
    internal val backoffRandom: Random = Random.Default,
) {
    /**
     * The HTTP client is created on first access, not at construction.
     */
    internal val client: EllarixHttpClient by _client

    internal val lifecycleTracker = AppLifecycleTracker()

    /**
     * SUSPEND only matters for suspending sends; dispatchKoinMessage uses trySend, so a full
     * buffer drops instead of blocking.
     */
    private val koinMessages = Channel<KoinMessage>(KOIN_CHANNEL_CAPACITY, BufferOverflow.SUSPEND)

    init {
        // The collector starts before any callback is wired, so messages dispatched early are
        // buffered rather than lost.
        startKoinMessageProcessing()

        // Persist the events about to be flushed so they survive a process kill.
        core.onBeforeBackgroundFlush = { events -> this.onBeforeBackgroundFlush(events) }
        // Once the flush is acknowledged, drop the snapshot version captured before sending.
        core.onBackgroundFlushComplete = { clearPendingEventsForSavedVersion() }
        // A successful tick send clears the pending snapshot captured before the send.
        core.onTickSendSuccess = { clearPendingEventsForSavedVersion() }
        // Terminal send failure: persist the queue so the next launch's replay ships it.
        core.onBeforeShutdown = { events, status -> onBeforeShutdown(events, status) }

        // Forward InternalLogger diagnostics as SDK_DIAGNOSTIC events, unless they come
        // from CoreScheduler itself, are transient network errors, or the type is disabled.
        logger.diagnosticSink = DiagnosticSink { level, message, exception, subsystem ->
            val isOwnSubsystem = subsystem == "CoreScheduler"
            val isTransient = exception != null && isTransientNetworkError(exception)
            if (!isOwnSubsystem && !isTransient && isEventTypeEnabled("SDK_DIAGNOSTIC")) {
                // CoreScheduler's own diagnostics are excluded above so that they do not feed back
                // into its own queue.
                core.enqueueCriticalEvent(
                    timelineFactory.buildSdkDiagnostic(
                        level = level,
                        message = message,
                        threadName = KMPTools.getThreadName(),
                        exception = exception,
                        subsystem = subsystem,
                    )
                )
            }
        }
    }

    private fun startKoinMessageProcessing() {
        // A single collector drains the channel, so the parser sees messages strictly in
        // dispatch order and never runs concurrently with itself.
        core.launchTask { koinMessages.receiveAsFlow().collect(KoinMessageCollector(this@EllarixService)) }
    }

    internal fun dispatchKoinMessage(
        msg: String,
        threadName: String,
        isVerbatimEligible: Boolean = true,
    ) {
        // The timestamp is taken here, on the caller's thread, not when the parser later drains
        // the channel, so queueing delay does not shift event times.
        val date = KMPTools.getInstantDate()
        // trySend never suspends: it fails when 4000 messages are already buffered or after
        // close() has cancelled the channel, and both cases count as a drop.
        if (!koinMessages.trySend(KoinMessage(msg, threadName, date, isVerbatimEligible)).isSuccess) {
            tracker.recordDroppedKoinMessage()
            logger.w("[EllarixService] Koin message queue full, dropping message")
        }
    }

    /**
     * Capacity 1 with DROP_OLDEST means any number of nudges sent during one backoff wait collapse
     * into a single pending signal.
     */
    private val reconnectNudge = Channel<Unit>(1, BufferOverflow.DROP_OLDEST)

    fun connectWithAppToken(): Job {
        return core.launchTask {
            logger.d("[Init] connectWithAppToken() starting...")
            // A stored 403 stops the connect before any request; onConnectionFailed sets this
            // flag.
            if (localDataManager.hasBeenForbidden()) {
                val forbiddenDate = localDataManager.forbiddenDate() ?: "unknown"
                logger.w("[403]: Client needs to wait until $forbiddenDate")
                return@launchTask
            }

            var networkAttempt = 0
            var serverRetry = 0

            while (true) {
                // Gives cancellation a chance to be observed between attempts even when a nudge is
                // already pending and the select returns at once.
                yield()
                val step = processConnectAttempt(networkAttempt, serverRetry)
                when (step) {
                    is ConnectLoopStep.Done -> return@launchTask
                    is ConnectLoopStep.Retry -> {
                        // Whichever fires first, the timeout or a nudge, ends the wait; the
                        // counters below advance the same way in both cases.
                        select<Unit> {
                            onTimeout(step.delayMs) {}
                            // A reconnect nudge cuts the remaining delay short.
                            reconnectNudge.onReceive {}
                        }
                        networkAttempt = step.nextNetworkAttempt
                        serverRetry = step.nextServerRetry
                    }
                }
            }
        }
    }

    private sealed interface ConnectLoopStep {
        object Done : ConnectLoopStep
        data class Retry(
            val delayMs: Long,
            val nextNetworkAttempt: Int,
            val nextServerRetry: Int,
        ) : ConnectLoopStep
    }

    /**
     * Network failures retry without limit, with networkAttempt growing each time, and they reset
     * serverRetry so a later 429/5xx run gets its full budget again.
     */
    private fun retryStep(networkAttempt: Int): ConnectLoopStep.Retry =
        ConnectLoopStep.Retry(
            delayMs = nextBackoffDelay(networkAttempt, connectBackoffBaseMs, connectBackoffCapMs, backoffRandom),
            nextNetworkAttempt = networkAttempt + 1,
            nextServerRetry = 0,
        )

    private suspend fun processConnectAttempt(networkAttempt: Int, serverRetry: Int): ConnectLoopStep {
        return try {
            val (status, appConfig, retryAfterMs) = client.onConnectWithAppToken()
            // The status is recorded before branching, so failures are reflected in config too.
            config.updateConnectionStatus(status)

            when {
                // A success status with no app config matches none of the branches below and ends
                // in the else branch as a failure.
                status.isSuccess && appConfig != null -> {
                    onConnected(appConfig)
                    ConnectLoopStep.Done
                }
                status.isNetworkUnavailable -> {
                    localDataManager.incrementConnectivityIssues()
                    val step = retryStep(networkAttempt)
                    logger.d("[Connect] Network unavailable — retry in ${step.delayMs}ms (attempt ${networkAttempt + 1})")
                    step
                }
                (status.isTooManyRequests || status.isServerError) && serverRetry < MAX_CONNECT_RETRIES -> {
                    val retryAttempt = serverRetry + 1
                    // A server-supplied retry-after value takes precedence over the computed
                    // backoff.
                    val delayMs = retryAfterMs?.toLong()
                        ?: nextBackoffDelay(retryAttempt, connectBackoffBaseMs, connectBackoffCapMs, backoffRandom)
                    val reason = if (status.isTooManyRequests) "rate limited" else "server error HTTP ${status.code}"
                    logger.w("[EllarixService] Connect $reason (attempt $retryAttempt/$MAX_CONNECT_RETRIES), retrying in ${delayMs}ms")
                    ConnectLoopStep.Retry(
                        delayMs = delayMs,
                        nextNetworkAttempt = networkAttempt,
                        nextServerRetry = retryAttempt,
                    )
                }
                status.isTooManyRequests || status.isServerError -> {
                    logger.w("[EllarixService] Connect failed after $MAX_CONNECT_RETRIES retries (HTTP ${status.code})")
                    onConnectionFailed(status)
                    ConnectLoopStep.Done
                }
                status.isClientError -> {
                    logger.w("[EllarixService] Connect failed with client error HTTP ${status.code} — shutting down")
                    onConnectionFailed(status)
                    ConnectLoopStep.Done
                }
                else -> {
                    onConnectionFailed(status)
                    ConnectLoopStep.Done
                }
            }
        } catch (e: Throwable) {
            throwIfFatal(e)
            // Non-transient exceptions end the loop without onConnectionFailed, so they never set
            // the forbidden flag.
            if (isTransientNetworkError(e)) {
                localDataManager.incrementConnectivityIssues()
                val step = retryStep(networkAttempt)
                logger.d("[Connect] Network error — retry in ${step.delayMs}ms: $e")
                step
            } else {
                logger.e("Connection failed: $e", e)
                ConnectLoopStep.Done
            }
        }
    }

    /**
     * Cut any remaining backoff delay and run the connect immediately. Safe to call
     * from any thread and multiple times — calls coalesce into a single signal.
     */
    internal fun nudgeConnectLoop() {
        reconnectNudge.trySend(Unit)
    }

    /**
     * Re-checks the attached Koin logger for a number of rounds with a growing delay,
     * and re-installs the Ellarix logger if something else replaced it.
     */
    fun checkKoinLogger() {
        core.launchTask {
            var currentRound = 0
            while (currentRound < MAX_KOIN_LOGGER_CHECK_ROUNDS) {
                val ellarixLogger = _attachedEllarixKoinLogger
                val koin = _attachedKoin
                // Only runs once the Ellarix logger is known; a missing Koin leaves koin?.logger
                // null, which differs from the logger, but setupLogger is then skipped.
                if (koin?.logger != ellarixLogger && ellarixLogger != null) {
                    logger.w("Koin logger override detected. Reinstall Koin Analytics ...")
                    (ellarixLogger as EllarixKoinLogger).wrapLogger(koin?.logger)
                    koin?.setupLogger(ellarixLogger)
                }
                currentRound++
                delay(KOIN_LOGGER_CHECK_DELAY_BASE_MS * currentRound)
            }
        }
    }

    /**
     * Waits for the default Koin context to appear, then attaches the analytics logger,
     * installs the platform lifecycle hooks and emits a synthetic KOIN_INDEX.
     */
    fun checkForDefaultKoinLogger() {
        core.launchTask {
            try {
                // Polls every 100 ms, up to about 300 polls within the 30 s limit.
                withTimeout(KOIN_CONTEXT_DISCOVERY_TIMEOUT_MS) {
                    while (KoinPlatformTools.defaultContext().getOrNull() == null) {
                        delay(100L)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                logger.d("[EllarixSDK] Koin default context not found after 30s — stopping poll")
                return@launchTask
            }
            // Read again after the loop, since the poll only checked for presence.
            val koin = KoinPlatformTools.defaultContext().getOrNull()
            // Each step has its own try so a failure in one does not skip the later ones.
            try {
                koin?.analyticsLogger()
            } catch (e: Throwable) {
                throwIfFatal(e)
                logger.e("[EllarixSDK] Koin logger attachment failed", e)
            }
            try {
                EllarixCore.getDefaultInstanceOrNull()?.autoInstallPlatformLifecycle()
            } catch (e: Throwable) {
                throwIfFatal(e)
                logger.e("[EllarixSDK] Late lifecycle auto-install failed", e)
            }
            if (koin != null) {
                try {
                    emitSyntheticKoinIndex(koin)
                } catch (e: Throwable) {
                    throwIfFatal(e)
                    logger.d("[EllarixSDK] Synthetic KOIN_INDEX emission failed: $e")
                }
            }
        }
    }

    /** Emits one KOIN_INDEX event listing every registered definition as "Kind:Type". */
    private fun emitSyntheticKoinIndex(koin: Koin) {
        // A factory stored under several keys yields repeated entries; the list is not
        // deduplicated.
        val instances = koin.instanceRegistry.instances
        if (instances.isEmpty()) return
        val indexList = instances.map { (_, factory) ->
            val kind = when (factory) {
                is SingleInstanceFactory<*> -> "Singleton"
                is FactoryInstanceFactory<*> -> "Factory"
                is ScopedInstanceFactory<*> -> "Scoped"
                else -> "Unknown"
            }
            // Types without a simple name, such as anonymous classes, show as "?", e.g.
            // "Factory:?".
            val component = factory.beanDefinition.primaryType.simpleName ?: "?"
            "$kind:$component"
        }
        val event = TimelineEvent(
            date = KMPTools.getInstantDate(),
            thread = "",
            category = TimelineCategory.KOIN,
            title = "Index",
            content = KoinIndex(indexList),
        )
        core.enqueueCriticalEvent(event)
        logger.d("[EllarixSDK] Emitted synthetic KOIN_INDEX with ${indexList.size} entries")
    }

    private fun onConnectionFailed(status: HttpStatus) {
        // Only 403 is persisted; other failures leave the next launch free to connect.
        if (status.isForbidden) {
            localDataManager.isNowForbidden()
        }
        logger.w("[EllarixService] Couldn't connect (HTTP ${status.code}) — client idle until the next connect attempt")
    }

    @Volatile
    private var pendingClearVersion: Int? = null

    /** Flush done; remove the snapshot version captured before the send. */
    private fun clearPendingEventsForSavedVersion() {
        // The clear only removes a snapshot whose stored version still equals the captured one.
        // The captured version is dropped only if the stored version still reads as that value
        // after the call; otherwise it stays for the next callback.
        val version = pendingClearVersion ?: return
        localDataManager.clearPendingEventsIfVersion(version)
        if (localDataManager.pendingEventsVersion == version) {
            pendingClearVersion = null
        }
    }

    private suspend fun onConnected(appConfig: AppConfig) {
        // Reset the Koin tracker counters before any event of the new session is handled.
        tracker.resetCountersForNewSession()
        val refreshRate = getRefreshRate(appConfig)
        logger.d("refresh_rate=$refreshRate")
        // Stored so a later connect without forceRefresh keeps this value.
        config.refreshRate = refreshRate

        // Cache the gating sets and warn (not fail) on types this build doesn't know.
        config.disabledEventTypes = appConfig.disabledEventTypes
        config.acceptedEventTypes = appConfig.acceptedEventTypes
        warnUnknownDisabledEventTypes(appConfig.disabledEventTypes)
        warnUnknownAcceptedEventTypes(appConfig.acceptedEventTypes)

        val sessionId = config.sessionId ?: "none"
        logger.i("Client[sessionId='$sessionId'] is connected!")

        // Crash reporting runs before the pending replay, and core.start comes last, so tick sends
        // only begin once the previous session's data has been handled.
        onLastSessionCrash()
        handlePendingEvents()

        core.start(refreshRate)
    }

    private suspend fun handlePendingEvents() {
        // The captured version makes the clear path delete only the snapshot read here,
        // leaving anything written meanwhile on disk for the next launch.
        val capturedVersion = localDataManager.pendingEventsVersion

        val backup = localDataManager.readPendingEventsBackup() ?: run {
            pendingClearVersion = null
            return
        }
        val pendingSession = backup.session ?: run {
            clearPendingEventsIfVersionOrKeep(capturedVersion)
            pendingClearVersion = null
            logger.d("[EllarixService] Cleared orphan pending snapshot with no session")
            return
        }
        val pendingEvents = backup.lastEvents
        // Compared with the current session id; a match means this process wrote the snapshot.
        if (pendingSession.id == config.sessionId) {
            // Same session: the buffered events ship with the next tick; the snapshot
            // is cleared only after a successful tick send (onTickSendSuccess).
            pendingClearVersion = capturedVersion
            logger.d("[EllarixService] Same-session pending snapshot — events in buffer, skipping replay")
            return
        }

        // Snapshots written by a session that never connected are dropped, not replayed.
        if (!backup.isConnected) {
            clearPendingEventsIfVersionOrKeep(capturedVersion)
            pendingClearVersion = null
            logger.d("[EllarixService] Cleared pre-connect pending snapshot — session was never connected")
            return
        }

        if (pendingEvents.isEmpty()) {
            clearPendingEventsIfVersionOrKeep(capturedVersion)
            pendingClearVersion = null
            return
        }

        // If the replay fails, the snapshot stays on disk so the next launch retries it.
        try {
            // Replayed under the snapshot's own session id, not the current one.
            val (status, _) = client.onSendEvents(pendingEvents, pendingSession.id)
            when {
                status.isForbidden -> {
                    clearPendingEventsIfVersionOrKeep(capturedVersion)
                    pendingClearVersion = null
                    logger.w("[EllarixService] Pending events permanently rejected (403) — cleared")
                }
                status.isSuccess -> {
                    clearPendingEventsIfVersionOrKeep(capturedVersion)
                    pendingClearVersion = null
                    logger.d("[EllarixService] Replayed ${pendingEvents.size} pending events from previous session (${pendingSession.id})")
                }
                status.isNetworkUnavailable -> {
                    // Transient — keep the snapshot for retry next launch.
                    logger.d("[EllarixService] Pending events replay skipped (network unavailable) — will retry next launch")
                }
                else -> {
                    // Any other failure keeps the snapshot; only 403 and success clear.
                    logger.w("[EllarixService] Pending events replay failed (HTTP ${status.code}) — will retry next launch")
                }
            }
        } catch (e: Throwable) {
            // The snapshot survives any non-fatal throw so the next launch retries.
            throwIfFatal(e)
            if (isTransientNetworkError(e)) {
                logger.d("[EllarixService] Pending events replay skipped (network error): $e")
            } else {
                logger.w("[EllarixService] Pending events replay exception: $e")
            }
        }
    }

    /**
     * Clears the pending snapshot if it still has [expectedVersion]. Non-fatal failures
     * are logged and the snapshot is kept, so the connect flow never breaks here.
     */
    private fun clearPendingEventsIfVersionOrKeep(expectedVersion: Int) {
        try {
            localDataManager.clearPendingEventsIfVersion(expectedVersion)
        } catch (e: Throwable) {
            throwIfFatal(e)
            logger.w("[EllarixService] Failed to clear pending events; keeping snapshot: $e")
        }
    }

    fun onLastSessionCrash() = report.onLastSessionCrash(config.sessionId, config.session)

    private fun getRefreshRate(appConfig: AppConfig): Long {
        // With forceRefresh the server rate is used as is; otherwise the previously stored rate is
        // kept, or 15000 ms when none was ever stored.
        val acceptedRate = appConfig.refreshRate.toLong()
        return if (appConfig.forceRefresh) acceptedRate
        else config.refreshRate ?: 15000L
    }

    fun sendProperties(properties: Map<String, String>, threadName: String) {
        if (!isEventTypeEnabled("SDK_PROPERTY")) return
        // Each property becomes its own event, in map iteration order.
        properties.forEach { (k, v) ->
            core.enqueueEvent(timelineFactory.buildProperty(k, v, threadName))
        }
    }

    fun saveUserId(userId: String) {
        // The user id is stored asynchronously on a core task; this call returns before it is
        // saved.
        core.launchTask {
            logger.d("userId: $userId")
            localDataManager.setUserID(userId)
        }
    }

    fun sendLog(message: String, threadName: String) {
        // The message is logged even when SDK_LOG is disabled.
        logger.d("log: $message")
        if (!isEventTypeEnabled("SDK_LOG")) return
        core.enqueueEvent(timelineFactory.buildLog(message, threadName))
    }

    fun createIssue(issueName: String, description: String = "") {
        logger.d("- issue - '$issueName'")
        if (!isEventTypeEnabled("SDK_ISSUE")) return
        core.enqueueEvent(timelineFactory.buildIssue(issueName, description))
    }

    fun sendTrace(tag: String, threadName: String, stackTrace: String? = null, timeInMillis: Double) {
        logger.d("trace:'$tag' - time: $timeInMillis ms")
        if (!isEventTypeEnabled("SDK_TRACE")) return
        core.enqueueEvent(timelineFactory.buildTrace(tag, threadName, stackTrace, timeInMillis))
    }

    /**
     * Sends a user mark; before a session is prepared it is buffered in [StartupMarkBuffer]
     * and sent once the connect drains it.
     */
    fun sendMark(label: String, track: String, threadName: String) {
        if (config.session == null) {
            StartupMarkBuffer.captureUserMark(label, track, threadName)
            return
        }
        if (!isEventTypeEnabled("SDK_MARK")) return
        core.enqueueEvent(timelineFactory.buildMark(timelineFactory.captureMark(label, track, threadName)))
    }

    /** Sends the startup capture that [StartupMarkBuffer] held until the connect. */
    internal fun sendCapturedStartup(captured: CapturedStartup) {
        if (!isEventTypeEnabled("SDK_STARTUP")) return
        core.enqueueCriticalEvent(timelineFactory.buildStartup(captured))
    }

    /** Sends the marks that [StartupMarkBuffer] held until the connect. */
    internal fun sendCapturedMarks(marks: List<CapturedMark>) {
        if (!isEventTypeEnabled("SDK_MARK")) return
        marks.forEach { core.enqueueEvent(timelineFactory.buildMark(it)) }
    }

    internal fun sendAppStateTransition(toState: AppState.Value, source: String? = null) {
        if (!isEventTypeEnabled("APP_STATE")) return
        // A null result means the tracker rejected the transition, and no event or log is emitted.
        val content = lifecycleTracker.tryTransition(toState, source) ?: return
        logger.d("[Lifecycle] ${content.previousState ?: "null"} -> ${content.state} (source: ${source ?: "unknown"})")
        when {
            // visibleCount is nullable; these checks only log and never block the event.
            toState == AppState.Value.FOREGROUND && lifecycleTracker.visibleCount == 0 ->
                logger.d("[Lifecycle] foreground with no visible activities — config change or service-only process")
            toState == AppState.Value.BACKGROUND -> {
                val visible = lifecycleTracker.visibleCount
                if (visible != null && visible > 0) {
                    logger.w("[Lifecycle] DISCREPANCY: background with $visible visible activities")
                }
            }
        }
        core.enqueueCriticalEvent(timelineFactory.buildAppStateEvent(content))
    }

    internal fun sendAppStateTransitionIfActive(toState: AppState.Value, source: String? = null) {
        // Transitions are forwarded only after the tracker holds some state.
        if (lifecycleTracker.hasState()) {
            sendAppStateTransition(toState, source)
        }
    }


    internal fun contentEventType(content: AbstractEventContent): String =
        wireEventTypeName(content)

    /**
     * Gating check for enqueues. Returns `false` when [typeName] appears in the
     * `disabledEventTypes` cache; before any connect response it returns `true`.
     */
    internal fun isEventTypeEnabled(typeName: String): Boolean {
        // Only the disabled set is consulted; null (no connect response yet, or after close) lets
        // every type through.
        val disabled = config.disabledEventTypes ?: return true
        return typeName !in disabled
    }

    /**
     * The server may send wire names this build doesn't know; warn once per
     * unknown value instead of failing.
     */
    private fun warnUnknownDisabledEventTypes(disabledTypes: Set<String>?) {
        disabledTypes?.forEach { value ->
            if (value !in KNOWN_EVENT_TYPES) {
                logger.w("[Config] Unknown disabledEventType: $value — possible server/SDK version mismatch")
            }
        }
    }

    private fun warnUnknownAcceptedEventTypes(acceptedTypes: Set<String>?) {
        acceptedTypes?.forEach { value ->
            if (value !in KNOWN_EVENT_TYPES) {
                logger.w("[Config] Unknown acceptedEventType: $value — possible server/SDK version mismatch")
            }
        }
    }

    // ---- Screen Lifecycle Events (internal) ----
    private val visitIdCounter = AtomicLong(0)
    /**
     * Mint a fresh per-instance [VisitId] ("v1", "v2", …).
     */
    @EllarixInternalApi
    fun newVisitId(): VisitId = VisitId("v${visitIdCounter.incrementAndGet()}")

    /**
     * Push a [ScreenLifecycle] transition into the event queue + maintain
     * the active-screen tracker that [saveOnError] consults to enrich
     * ErrorContent.
     */
    fun sendScreenLifecycleEvent(content: ScreenLifecycle) {
        // The tracker is updated before enqueueing, so a crash right after a RESUMED already sees
        // the new screen.
        updateActiveScreen(content)
        val event = timelineFactory.buildScreenLifecycleEvent(content)
        // Critical states go through enqueueCriticalEvent; VISIBLE and HIDDEN use the regular
        // queue.
        if (isCriticalScreenLifecycleState(content.state)) {
            core.enqueueCriticalEvent(event)
        } else {
            core.enqueueEvent(event)
        }
    }

    /** Reserved — currently a no-op. */
    fun sendUiPerformanceEvent(@Suppress("UNUSED_PARAMETER") content: UiPerformance) {}

    /** Reserved — currently a no-op. */
    fun sendUiInteractionEvent(@Suppress("UNUSED_PARAMETER") content: UiInteraction) {}

    /**
     * VISIBLE/HIDDEN go through the regular queue; every other lifecycle state
     * is enqueued as a critical event.
     */
    private fun isCriticalScreenLifecycleState(state: ScreenLifecycleState): Boolean = when (state) {
        ScreenLifecycleState.CREATED,
        ScreenLifecycleState.STARTED,
        ScreenLifecycleState.RESUMED,
        ScreenLifecycleState.PAUSED,
        ScreenLifecycleState.STOPPED,
        ScreenLifecycleState.DESTROYED,
        ScreenLifecycleState.SAVE_INSTANCE,
        ScreenLifecycleState.ATTACHED,
        ScreenLifecycleState.VIEW_CREATED,
        ScreenLifecycleState.FIRST_DRAW,
        ScreenLifecycleState.DETACHED -> true

        ScreenLifecycleState.VISIBLE,
        ScreenLifecycleState.HIDDEN -> false
    }

    /**
     * Read from the error and crash paths, which may run on another thread than the lifecycle
     * callbacks.
     */
    @Volatile
    private var lastResumedScreen: ActiveScreenSnapshot? = null

    private fun updateActiveScreen(content: ScreenLifecycle) {
        when (content.state) {
            ScreenLifecycleState.CREATED,
            ScreenLifecycleState.STARTED,
            ScreenLifecycleState.SAVE_INSTANCE,
            ScreenLifecycleState.ATTACHED,
            ScreenLifecycleState.VIEW_CREATED,
            ScreenLifecycleState.VISIBLE,
            ScreenLifecycleState.FIRST_DRAW,
            ScreenLifecycleState.HIDDEN -> { /* no-op tracker mutation */ }
            ScreenLifecycleState.RESUMED ->
                lastResumedScreen = ActiveScreenSnapshot(
                    visitId = content.visitId.raw,
                    routeName = content.name,
                    shortName = content.simpleName,
                    screenType = content.screenType,
                )
            ScreenLifecycleState.PAUSED,
            ScreenLifecycleState.STOPPED,
            ScreenLifecycleState.DESTROYED,
            ScreenLifecycleState.DETACHED -> {
                // Only the matching visit clears the tracker; a late PAUSED from a previous screen
                // leaves the newly resumed one in place.
                if (lastResumedScreen?.visitId == content.visitId.raw) {
                    lastResumedScreen = null
                }
            }
        }
    }

    fun saveOnError(threadName: String, content: String) {
        logger.w("Save error details ...")
        // The error event is appended after the buffered events, so it is the last entry of the
        // saved snapshot.
        val errorEvent = timelineFactory.buildError(
            threadName = threadName,
            content = content,
            activeScreen = lastResumedScreen,
        )
        // A fresh dedup token is generated on every save, so each saved crash snapshot is
        // distinct. A null isSessionActive is saved as inactive.
        localDataManager.saveLastEvents(
            session = config.session,
            lastEvents = core.getLastEventsSnapshot() + errorEvent,
            connected = config.isSessionActive == true,
            localReplayDedupToken = KMPTools.getUUID(),
        )
        // Flush to disk right away so the snapshot survives the crash.
        localDataManager.forceSynchronize()
    }

    /** Crash-handler entry point; forwards to the scheduler's crash quiesce. */
    fun quiesceForCrash() = core.quiesceForCrash()

    /**
     * Writes the current in-memory events as the pending-events snapshot and
     * force-syncs disk, without building an error event.
     */
    internal fun savePendingEventsFromSnapshot() {
        // Nothing is written without a session or with an empty buffer, so an existing snapshot is
        // not overwritten with nothing.
        val pendingSession = config.session ?: return
        val events = core.getLastEventsSnapshot()
        if (events.isEmpty()) return
        localDataManager.savePendingEventsBackup(pendingSession, events, connected = config.isSessionActive == true)
        localDataManager.forceSynchronize()
    }

    /**
     * Saves the error through [saveOnError], with defaults for callers that
     * have no thread name or content.
     */
    fun saveOnDispatchedError(
        threadName: String = "iOS Signal",
        content: String = "Native Crash",
    ) {
        saveOnError(threadName, content)
    }

    fun getLastSessionId(): String? = localDataManager.getLastSessionId()

    fun saveLastSessionId(sessionId: String) {
        logger.w("Saving session id ...")
        localDataManager.saveLastSessionId(sessionId)
        localDataManager.forceSynchronize()
    }

    fun clearLastSessionId() = localDataManager.clearLastSessionId()

    fun saveLastKotlinStackTrace(stackTrace: String) {
        localDataManager.saveKotlinStackTraceBackup(stackTrace)
        localDataManager.forceSynchronize()
    }

    fun getLastKotlinStackTrace(): String? = localDataManager.readKotlinStackTraceBackup()

    fun clearLastKotlinStackTrace() = localDataManager.clearKotlinStackTraceBackup()

    fun saveNativeCrashReport(sessionId: String, report: String) =
        localDataManager.saveNativeCrashReportBackup(sessionId, report)

    fun getNativeCrashReport(): Pair<String, String>? = localDataManager.readNativeCrashReportBackup()

    fun clearNativeCrashReport() = localDataManager.clearNativeCrashReportBackup()

    /**
     * Clear the stored crash snapshot and the last Kotlin stack trace.
     */
    @EllarixInternalApi
    fun clearLastEvents() {
        localDataManager.clearLastEventsBackup()
        localDataManager.clearKotlinStackTraceBackup()
    }

    /**
     * Marks the stored crash snapshot as delivered using its local replay dedup
     * token, then force-syncs disk. Does nothing when there is no snapshot or token.
     */
    @EllarixInternalApi
    fun markPersistedCrashDelivered() {
        val snapshot = localDataManager.readLastEventsBackup() ?: return
        val token = snapshot.localReplayDedupToken ?: return
        // The token is saved before the replay is marked delivered, and both are synced together.
        localDataManager.saveLastDeliveredCrashToken(token)
        localDataManager.markLastCrashReplayDelivered(token)
        localDataManager.forceSynchronize()
    }

    /**
     * Direct crash-event send: appends an error event to the current snapshot
     * and ships it immediately. Returns `false` when there is no active session
     * or the send fails.
     */
    @EllarixInternalApi
    suspend fun sendCrashReportNow(threadName: String, stackTrace: String): Boolean {
        return try {
            // A null isSessionActive (before connect or after close) counts as inactive.
            if (config.isSessionActive != true) return false
            val session = config.session ?: return false
            val currentSessionId = config.sessionId ?: return false
            val errorEvent = timelineFactory.buildError(
                threadName = threadName,
                content = stackTrace,
                activeScreen = lastResumedScreen,
            )
            val allEvents = core.getLastEventsSnapshot() + errorEvent
            val (status, _) = client.onSendCrashReport(allEvents, session, currentSessionId)
            status.isSuccess
        } catch (e: Throwable) {
            // Crash paths must not throw; only fatal errors are rethrown.
            throwIfFatal(e)
            false
        }
    }

    /**
     * Test-only accessor. Returns a snapshot of the currently buffered events.
     */
    @EllarixInternalApi
    fun _getEventsSnapshot_testing(): List<TimelineEvent> = core.getLastEventsSnapshot()

    // ---- Koin Logger ----
    private var _attachedKoin: Koin? = null
    private var _attachedEllarixKoinLogger: Logger? = null

    internal data class KoinMessage(
        val msg: String,
        val threadName: String,
        val date: String,
        val isVerbatimEligible: Boolean = true,
    )

    private val koinLoggerAttachClaimed = AtomicBoolean(false)

    /** Only one Ellarix Koin logger is attached per service; the first caller claims it. */
    internal fun tryClaimKoinLoggerAttach(): Boolean = koinLoggerAttachClaimed.compareAndSet(false, true)

    /** Gives the claim back after a failed attach, so a later attach may try again. */
    internal fun releaseKoinLoggerAttachClaim() {
        koinLoggerAttachClaimed.set(false)
    }

    internal fun onKoinAttached(koin: Koin) {
        logger.d("attach Koin: $koin")
        _attachedKoin = koin
    }

    internal fun onKoinLoggerAttached(koinLogger: EllarixKoinLogger) {
        logger.d("attach Ellarix Koin Logger: $koinLogger")
        _attachedEllarixKoinLogger = koinLogger
    }

    internal fun isKoinLoggerAttached(): Boolean {
        val koin = _attachedKoin ?: return false
        val koinLogger = _attachedEllarixKoinLogger ?: return false
        // True only when both have been attached and Koin still holds this exact logger.
        return koin.logger == koinLogger
    }

    fun close() {
        logger.i("Closing Ellarix ...")
        // The sink is detached first, so logs emitted while closing cannot enqueue diagnostic
        // events.
        logger.diagnosticSink = null
        config.isSessionActive = null
        config.acceptedEventTypes = null
        config.disabledEventTypes = null
        lastResumedScreen = null
        _attachedKoin = null
        _attachedEllarixKoinLogger = null
        // After cancel, dispatchKoinMessage's trySend fails and counts the message as dropped.
        koinMessages.cancel()
        reconnectNudge.cancel()
        // Closing must always reach core.close(); failures here are ignored.
        try {
            tracker.flush()
        } catch (e: Throwable) {
        }
        try {
            report.close()
        } catch (e: Throwable) {
        }
        core.close()
    }


    /**
     * Persists the events about to be flushed as the pending snapshot and remembers
     * its version, so a successful flush can clear exactly that snapshot.
     */
    private fun onBeforeBackgroundFlush(events: List<TimelineEvent>) {
        // The version is read after the save so it names exactly this snapshot, and the sync
        // follows so a kill after this point still leaves it on disk.
        val pendingSession = config.session ?: return
        localDataManager.savePendingEventsBackup(pendingSession, events, connected = config.isSessionActive == true)
        pendingClearVersion = localDataManager.pendingEventsVersion
        localDataManager.forceSynchronize()
    }

    /**
     * Terminal send failure: on a server error with events left, stash them so
     * the next launch's replay (`handlePendingEvents`) re-delivers them.
     */
    private fun onBeforeShutdown(events: List<TimelineEvent>, status: HttpStatus?) {
        // Only 5xx failures are persisted.
        if (status == null || (!status.isServerError) || events.isEmpty()) return

        val pendingSession = config.session ?: return
        // No clear version is recorded here, so this snapshot stays on disk until the next
        // launch's replay handles it.
        localDataManager.savePendingEventsBackup(pendingSession, events, connected = config.isSessionActive == true)
        localDataManager.forceSynchronize()
        logger.w("[EllarixService] Persisted ${events.size} events before server-error shutdown (HTTP ${status.code})")
    }

    private companion object {
        private const val MAX_CONNECT_RETRIES = 3
        private const val KOIN_CHANNEL_CAPACITY = 4000
        private const val KOIN_CONTEXT_DISCOVERY_TIMEOUT_MS = 30_000L
        private const val MAX_KOIN_LOGGER_CHECK_ROUNDS = 20
        private const val KOIN_LOGGER_CHECK_DELAY_BASE_MS = 10L

        // Wire names of all AbstractEventContent subtypes, read from the sealed serializer.
        private val KNOWN_EVENT_TYPES: Set<String> = run {
            // The sealed class serializer's descriptor has the subtype wire names under the
            // element named "value". Any other layout fails the require with
            // IllegalArgumentException when this set is initialized.
            val sealedDesc: SerialDescriptor = AbstractEventContent.serializer().descriptor
            require(sealedDesc.elementsCount > 1 && sealedDesc.getElementName(1) == "value") {
                "Unexpected AbstractEventContent sealed serializer layout"
            }
            val polyDesc: SerialDescriptor = sealedDesc.getElementDescriptor(1)
            buildSet {
                // Every subtype's serial name is added, so the set holds exactly the names the
                // serializer can write.
                for (i in 0 until polyDesc.elementsCount) {
                    add(polyDesc.getElementName(i))
                }
            }
        }
    }
}
