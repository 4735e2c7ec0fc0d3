package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.ping.PingPayload
import io.ellarix.data.timeline.SdkStartup
import io.ellarix.data.timeline.TimelineEvent
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.config.allowsTransmission
import io.ellarix.sdk.http.HttpStatus
import io.ellarix.sdk.http.EllarixHttpClient
import io.ellarix.sdk.logger.InternalLogger
import io.ellarix.sdk.multiplatform.ioDispatcher
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

@EllarixInternalApi
public class CoreScheduler(
    internal val _httpClient: Lazy<EllarixHttpClient>,
    internal val logger: InternalLogger,
    private val internalConfig: InternalConfig,
    private val resolutionProbe: (() -> PingPayload?)? = null,
    private val connectivityProbe: (() -> Int?)? = null,
    private val onPingSuccessful: (() -> Unit)? = null,
) : CoroutineScope {

    /**
     * The HTTP client is created on first use, which is the first send that passes the start and
     * consent checks.
     */
    private val httpClient: EllarixHttpClient by _httpClient

    private val supervisorJob = SupervisorJob()

    private val errorHandler = CoroutineExceptionHandler { _, throwable ->
        onFatalError(throwable.message ?: throwable.toString(), throwable)
    }

    /**
     * At most two coroutines of this scope run at once: the actor and pending tick jobs share this
     * dispatcher.
     */
    private val dispatcher = ioDispatcher.limitedParallelism(2)

    /**
     * With SupervisorJob, a failing child does not cancel its siblings. Uncaught failures go to
     * errorHandler, which shuts the scheduler down.
     */
    override val coroutineContext: CoroutineContext = supervisorJob + dispatcher + errorHandler

    fun launchTask(block: suspend CoroutineScope.() -> Unit): Job {
        return launch(context = coroutineContext + errorHandler, block = block)
    }

    /**
     * Incoming timeline events. Control commands travel on [commands].
     */
    private val events = Channel<TimelineEvent>(
        capacity = EVENTS_CAPACITY,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )

    private val commands = Channel<SchedulerCommand>(Channel.UNLIMITED) { cmd ->
        // A command that close() discards still releases its waiter.
        when (cmd) {
            is SchedulerCommand.FlushWithResult -> cmd.result.complete(STUB_RESULT_PAIR)
            is SchedulerCommand.AwaitIdle -> cmd.result.complete(Unit)
            else -> Unit
        }
    }

    // ── Actor state: accessed ONLY from the actor coroutine ────────────
    private val buffer = ArrayList<TimelineEvent>()
    private var isActorPaused = false
    private var lastRefreshInterval = 0L
    private var tickJob: Job? = null
    private var hasStarted = false
    private var isBackingOff = false
    internal var isConsentBlocked = false
        private set

    // ── Thread-safe shared reads (written only by actor) ────────────────
    private val snapshot = AtomicReference<List<TimelineEvent>>(emptyList())
    private val droppedEvents = PendingDropCounter()

    internal fun enqueueEvent(e: TimelineEvent) {
        // With capacity 4_000, trySend fails instead of suspending once the queue is full, or
        // after close(). Both cases count as dropped events.
        if (events.trySend(e).isSuccess.not()) {
            droppedEvents.record(1)
            logger.d("[CoreScheduler] Event queue full, dropping event")
        }
    }

    internal fun enqueueCriticalEvent(e: TimelineEvent) {
        // This goes through the unlimited command channel, so a full events queue never drops the
        // event. It can still be evicted later by enforceCapacity.
        commands.trySend(SchedulerCommand.InjectEvent(e))
    }

    internal fun start(refreshInterval: Long) {
        commands.trySend(SchedulerCommand.Start(refreshInterval))
    }

    internal fun sendLastEventsAndPause(onComplete: (() -> Unit)? = null) {
        commands.trySend(SchedulerCommand.FlushAndPause(onComplete))
    }

    internal fun resume() {
        commands.trySend(SchedulerCommand.Resume)
    }

    /**
     * Pauses the loop and cancels the pending tick without flushing — see
     * [SchedulerCommand.QuiesceForCrash].
     */
    internal fun quiesceForCrash() {
        commands.trySend(SchedulerCommand.QuiesceForCrash)
    }

    /**
     * Consent-withdrawal reset: discards every buffered and queued event, cancels
     * the pending tick and returns to the pre-connect state with consent blocking
     * set. Ordered through the command queue, so events enqueued before it but
     * not yet drained are dropped along with the buffer.
     */
    internal fun wipeAndReset() {
        commands.trySend(SchedulerCommand.WipeAndReset)
    }

    internal fun getLastEventsSnapshot(): List<TimelineEvent> = snapshot.get()

    internal fun close() {
        logger.d("[CoreScheduler] Shutdown")
        // The scope is cancelled before the channels, so later trySend calls on the public methods
        // fail silently, and getLastEventsSnapshot returns an empty list from then on.
        cancel("[CoreScheduler] Shutdown - close")
        events.cancel()
        commands.cancel()
        snapshot.set(emptyList())
        logger.d("[CoreScheduler] Shutdown complete")
    }

    internal suspend fun sendCurrentEvents(): Pair<HttpStatus, Int?> {
        // After close() the scope is inactive, and the stub comes back instead of suspending on a
        // cancelled channel.
        if (!isActive) return STUB_RESULT_PAIR
        val result = CompletableDeferred<Pair<HttpStatus, Int?>>()
        commands.send(SchedulerCommand.FlushWithResult(result))
        return result.await()
    }

    /**
     * Suspends until the actor has processed every command queued before this call.
     */
    internal suspend fun awaitIdle() {
        if (!isActive) return
        val result = CompletableDeferred<Unit>()
        // Commands are processed in order, so completion means every earlier command has been
        // handled.
        commands.send(SchedulerCommand.AwaitIdle(result))
        result.await()
    }

    internal suspend fun onEventsLoop(refreshInterval: Long) {
        try {
            val (status, retryAfterMs) = sendCurrentEvents()
            waitAndRetry(retryAfterMs?.toLong() ?: refreshInterval, status)
        } catch (e: CancellationException) {
            logger.d("[CoreScheduler][onEventsLoop] - job cancelled")
            throw e
        } catch (t: Throwable) {
            t.throwIfFatal()
            logger.e("[CoreScheduler][onEventsLoop] - error: $t", t)
            waitAndRetry(refreshInterval)
        }
    }

    /**
     * Optional hooks invoked around sends, background flushes and shutdown.
     */
    @Volatile internal var retries = 0
    /**
     * These fields are volatile so hooks set from other threads are seen by the actor.
     */
    @Volatile internal var onBeforeBackgroundFlush: ((List<TimelineEvent>) -> Unit)? = null
    @Volatile internal var onBackgroundFlushComplete: (() -> Unit)? = null
    @Volatile internal var onTickSendSuccess: (() -> Unit)? = null
    @Volatile internal var onBeforeShutdown: ((List<TimelineEvent>, HttpStatus?) -> Unit)? = null

    /**
     * This init block must stay below every property initializer: Kotlin runs initializers in
     * declaration order, and the actor launched here touches the channels, the buffer and the
     * hooks straight away.
     */
    init {
        startActorLoop()
    }

    /**
     * The single actor coroutine that owns scheduler state. Pulls the next
     * unit of work via select, mutates [buffer] and friends, and recomputes
     * the snapshot. Mutations are confined here so they never race.
     */
    private fun startActorLoop() {
        launch {
            try {
                while (isActive) {
                    // Both clauses can be ready at once. select is biased toward the first clause,
                    // so queued events are taken before a waiting command.
                    select<Any> {
                        events.onReceive { event ->
                            buffer.add(event)
                            enforceCapacity()
                            updateSnapshot()
                            checkEarlyFlush()
                        }
                        commands.onReceive { cmd ->
                            // FlushAndPause drains the whole queue; other commands
                            // keep the soft per-command cap.
                            val isExhaustiveFlush = cmd is SchedulerCommand.FlushAndPause
                            // Draining first makes a command see the events enqueued before it.
                            // With the 500 cap, anything beyond stays queued for later iterations.
                            drainPendingEvents(isExhaustive = isExhaustiveFlush)
                            when (cmd) {
                                is SchedulerCommand.Start -> handleStart(cmd.refreshInterval)
                                is SchedulerCommand.FlushAndPause -> handleFlushAndPause(cmd.onComplete)
                                is SchedulerCommand.Resume -> handleResume()
                                is SchedulerCommand.Tick -> handleFlushInternal()
                                is SchedulerCommand.InjectEvent -> {
                                    buffer.add(cmd.event)
                                    enforceCapacity()
                                    updateSnapshot()
                                    checkEarlyFlush()
                                }
                                is SchedulerCommand.WipeAndReset -> handleWipeAndReset()
                                is SchedulerCommand.FlushWithResult -> handleFlushWithResult(cmd)
                                is SchedulerCommand.QuiesceForCrash -> {
                                    isActorPaused = true
                                    // Unlike FlushAndPause, nothing is sent: the buffer is kept as
                                    // it is.
                                    tickJob?.cancel()
                                    tickJob = null
                                }
                                is SchedulerCommand.AwaitIdle -> cmd.result.complete(Unit)
                            }
                        }
                    }
                }
            } catch (_: CancellationException) {
                // Scope cancelled: exit quietly. Events not yet drained are dropped.
                logger.d("[CoreScheduler] Actor loop cancelled")
            }
        }
    }

    /**
     * Non-blocking bulk drain of the event channel into the actor's buffer.
     * Always invoked from the actor itself.
     *
     * @param isExhaustive `true` for [SchedulerCommand.FlushAndPause] — drains
     *   the entire queue. `false` enforces the [MAX_DRAIN_PER_COMMAND] soft cap.
     *
     * Capacity enforcement runs ONCE at the end of the drain, not per poll.
     */
    private fun drainPendingEvents(isExhaustive: Boolean = false) {
        var drained = 0
        val limit = if (isExhaustive) Int.MAX_VALUE else MAX_DRAIN_PER_COMMAND
        while (drained < limit) {
            val next = events.tryReceive().getOrNull() ?: break
            buffer.add(next)
            drained++
        }
        if (drained > 0) {
            enforceCapacity()
            updateSnapshot()
            checkEarlyFlush()
        }
    }

    private fun enforceCapacity() {
        // Drops the oldest event that is not the startup mark; if every event
        // is protected, the last one goes instead.
        var removed = 0
        // For example, 4_003 events remove the three oldest events that are not SdkStartup.
        while (buffer.size > EVENTS_CAPACITY) {
            val unprotectedIndex = buffer.indexOfFirst { !it.isProtectedStartupMark() }
            val removeIndex = if (unprotectedIndex >= 0) unprotectedIndex else buffer.lastIndex
            buffer.removeAt(removeIndex)
            removed++
        }
        if (removed > 0) {
            droppedEvents.record(removed.toLong())
            logger.w("[CoreScheduler] Buffer overflow, dropped $removed event(s)")
        }
    }

    private fun TimelineEvent.isProtectedStartupMark(): Boolean = content is SdkStartup

    private fun updateSnapshot() {
        // This is a copy, so readers on other threads never see the buffer while it is being
        // mutated. It costs O(n) per update.
        snapshot.set(buffer.toList())
    }

    /**
     * Schedules a near-immediate tick when the buffer is close to capacity.
     * Replaces the pending tick, unless that tick is the backoff after a failed send.
     */
    private fun checkEarlyFlush() {
        // The threshold is 4_000 * 0.7 = 2_800 buffered events. tickJob is null until Start
        // schedules one, so no early flush happens before the loop starts; after a failed send the
        // backoff tick is kept.
        if (buffer.size >= (EVENTS_CAPACITY * EVENTS_CAPACITY_WARN_LEVEL).toInt() &&
            tickJob != null && !isActorPaused && !isBackingOff
        ) {
            scheduleNextTick(0L)
        }
    }

    private fun scheduleNextTick(delayMs: Long) {
        // Only one tick is ever pending: the newest schedule replaces the earlier one.
        tickJob?.cancel()
        tickJob = launch {
            // A zero delay skips suspension, so the Tick command is queued immediately.
            if (delayMs > 0) delay(delayMs)
            if (isActive && !isActorPaused) {
                commands.trySend(SchedulerCommand.Tick)
            }
        }
    }

    private fun handleStart(refreshInterval: Long) {
        hasStarted = true
        isConsentBlocked = false
        lastRefreshInterval = refreshInterval
        // The interval is still stored, so handleResume can schedule the tick later.
        if (isActorPaused) {
            logger.d("[CoreScheduler] Start called while paused — tick will fire on resume")
            return
        }
        if (refreshInterval > 0) {
            logger.d("[CoreScheduler] - start scheduler @ $refreshInterval")
            // The first tick waits START_DELAY (5_000 ms), not refreshInterval. Later ticks use
            // the interval.
            scheduleNextTick(START_DELAY)
        } else {
            logger.w("[CoreScheduler] - no loop scheduler")
        }
    }

    private suspend fun handleFlushAndPause(onComplete: (() -> Unit)?) {
        try {
            logger.d("[CoreScheduler] Flush last events before pause")

            // A hook failure must not abort the flush: the send still proceeds.
            try {
                // The hook gets a copy, so it cannot mutate the buffer.
                onBeforeBackgroundFlush?.invoke(buffer.toList())
            } catch (t: Throwable) {
                logger.w("[CoreScheduler] onBeforeBackgroundFlush hook failed — continuing flush: $t")
            }

            // Best-effort send of the current buffer, no retry.
            val (status, _) = performSend()

            if (status.isSuccess) {
                try {
                    onBackgroundFlushComplete?.invoke()
                } catch (t: Throwable) {
                    logger.w("[CoreScheduler] onBackgroundFlushComplete hook failed: $t")
                }
            }
        } finally {
            // These steps run in finally, so the actor ends up paused and onComplete fires even if
            // the send throws or is cancelled.
            isActorPaused = true
            tickJob?.cancel()
            tickJob = null
            // Fires on every path out of the flush, success and failure alike.
            try {
                onComplete?.invoke()
            } catch (t: Throwable) {
                logger.w("[CoreScheduler] onComplete callback failed: $t")
            }
        }
    }

    private fun handleResume() {
        // A Resume clears the consent block even when the actor was not paused.
        if (isConsentBlocked) {
            isConsentBlocked = false
            logger.d("[CoreScheduler] Consent block cleared by Resume")
        }
        if (!isActorPaused) return
        isActorPaused = false
        // A zero interval (Start never called, or called with 0) resumes without scheduling any
        // tick.
        if (lastRefreshInterval > 0) {
            logger.d("[CoreScheduler] Resuming (foreground)")
            scheduleNextTick(START_DELAY)
        }
    }

    private fun handleWipeAndReset() {
        // Drain any events still queued in the channel so they are dropped too.
        drainPendingEvents(isExhaustive = true)
        val droppedCount = buffer.size
        buffer.clear()
        updateSnapshot()
        tickJob?.cancel()
        tickJob = null
        // Until the next Start, performSend returns STUB_RESULT_PAIR without contacting the
        // server.
        hasStarted = false
        retries = 0
        isConsentBlocked = true
        logger.w("[CoreScheduler] WipeAndReset — dropped $droppedCount buffered event(s), reset to pre-connect")
    }

    private suspend fun handleFlushInternal() {
        if (isActorPaused) return
        try {
            val (status, retryAfterMs) = performSend()
            // performSend can shut the scope down through classifyResponse, and a pause can land
            // meanwhile. Either way no tick is scheduled.
            if (!isActive || isActorPaused) return
            isBackingOff = !status.isSuccess
            when {
                status.isSuccess -> {
                    retries = 0
                    try {
                        onTickSendSuccess?.invoke()
                    } catch (t: Throwable) {
                        t.throwIfFatal()
                        logger.w("[CoreScheduler] onTickSendSuccess hook failed: $t")
                    }
                    // On success, a second value from the server, when present, replaces the
                    // refresh interval for the next tick.
                    scheduleNextTick(retryAfterMs?.toLong() ?: lastRefreshInterval)
                }
                status.isTooManyRequests -> {
                    retries = 0
                    // Honor the server's retry-after, but never wait less than the
                    // configured refresh interval.
                    val safeWaitTime = maxOf(
                        retryAfterMs?.toLong() ?: lastRefreshInterval,
                        lastRefreshInterval,
                    )
                    logger.w("[CoreScheduler] Rate limited — waiting $safeWaitTime ms (min: $lastRefreshInterval ms)")
                    scheduleNextTick(safeWaitTime)
                }
                status.isForbidden || status.isUnauthorized || status.isClientError -> {
                    // Delivery is shut down by classifyResponse; do not schedule next tick.
                }
                else -> {
                    if (!isActive) return
                    // The increment comes after classifyResponse has already compared the old
                    // count against MAX_SERVER_ERROR_RETRY.
                    retries += 1
                    val retryTime = nextBackoffDelay(
                        attempt = retries,
                        base = lastRefreshInterval,
                        cap = MAX_BACKOFF_MS.toLong(),
                    )
                    logRetryBackoff(status.isNetworkUnavailable, retries, retryTime)
                    scheduleNextTick(retryTime)
                }
            }
        } catch (e: CancellationException) {
            logger.d("[CoreScheduler][handleFlushInternal] - cancelled")
            throw e
        } catch (t: Throwable) {
            t.throwIfFatal()
            logger.e("[CoreScheduler][handleFlushInternal] - error: $t", t)
            // Reschedule the next tick so the actor loop doesn't stall, waiting
            // the configured refreshInterval before trying again.
            if (isActive && !isActorPaused) {
                scheduleNextTick(lastRefreshInterval)
            }
        }
    }

    private suspend fun handleFlushWithResult(cmd: SchedulerCommand.FlushWithResult) {
        val result = try {
            performSend()
        } catch (e: CancellationException) {
            // Complete the waiter before rethrowing so the caller is not left suspended.
            cmd.result.complete(STUB_RESULT_PAIR)
            // A cancellation still completes the waiter first, then ends the actor.
            throw e
        } catch (t: Throwable) {
            cmd.result.complete(STUB_RESULT_PAIR)
            // The waiter is completed before a fatal error is rethrown, so sendCurrentEvents never
            // hangs on any path.
            t.throwIfFatal()
            logger.e("[CoreScheduler] Error in FlushWithResult", t)
            return
        }
        if (result.first.isSuccess) {
            try {
                onTickSendSuccess?.invoke()
            } catch (t: Throwable) {
                t.throwIfFatal()
                logger.w("[CoreScheduler] onTickSendSuccess hook failed: $t")
            }
        }
        cmd.result.complete(result)
    }

    private fun onFatalError(message: String, exception: Throwable) {
        try {
            logger.e("[CoreScheduler] Internal Error - $message", exception)
        } catch (_: Throwable) {
            // Logging must not prevent the shutdown below.
        }
        shutdown()
    }

    /**
     * Best-effort send of the current buffer. Runs only inside the actor loop.
     * The pending-drop counters piggyback on every send and are cleared via
     * `confirmDisclosed(snapshot)` so drops recorded during the wire round-trip
     * are preserved.
     */
    private suspend fun performSend(): Pair<HttpStatus, Int?> {
        if (!hasStarted) {
            // Not connected yet; events stay buffered until start() runs.
            logger.d("[CoreScheduler] performSend skipped — session not yet connected")
            return STUB_RESULT_PAIR
        }
        val consentState = internalConfig.consentState
        if (!consentState.allowsTransmission()) {
            // Nothing is sent while consent does not allow transmission.
            logger.d("[CoreScheduler] performSend skipped — consent gate: $consentState")
            return STUB_RESULT_PAIR
        }
        return try {
            val eventsToSend = buffer.sortedBy { it.order }
            // An empty buffer gives -1, so a successful ping removes nothing.
            val maxSentOrder = eventsToSend.maxOfOrNull { it.order } ?: -1L
            val isPingCall = eventsToSend.isEmpty()

            // Only the count captured here is confirmed after a successful send. Drops recorded by
            // enqueueEvent on other threads during the request stay pending for the next send.
            val droppedAtSendTime = droppedEvents.snapshot()

            val result = if (isPingCall) {
                logger.d("[CoreScheduler] ==> ping")
                // Ping carries the best-effort resolution and connectivity statistics.
                val pingPayload = buildPingPayload()
                httpClient.onSendPing(payload = pingPayload)
            } else {
                logger.d("[CoreScheduler] ==> events: ${eventsToSend.size}")
                httpClient.onSendEvents(
                    events = eventsToSend,
                    droppedSinceLastBatch = droppedAtSendTime,
                )
            }

            val (status, retryAfterMs) = result

            if (status.isSuccess) {
                logger.d("[CoreScheduler] <== response: ${status.code}")
                // Only the actor mutates buffer, and it is suspended here, so every event at or
                // below maxSentOrder was in the sent list.
                buffer.removeAll { it.order <= maxSentOrder }
                updateSnapshot()
                droppedEvents.confirmDisclosed(droppedAtSendTime)
                // A throw from this callback is caught below. The send then reports
                // STUB_RESULT_PAIR even though the buffer was already trimmed.
                if (isPingCall) onPingSuccessful?.invoke()
            } else if (status.isNetworkUnavailable) {
                // Pre-connect / offline — events stay in buffer for the next tick.
                // Logged at debug level, like the network-unavailable retry backoff.
                logger.d("[CoreScheduler] <== response: network unavailable")
            } else {
                logger.w("[CoreScheduler] <== response: HTTP ${status.code}")
            }

            classifyResponse(status, isPingCall, retryAfterMs)
        } catch (t: Throwable) {
            t.throwIfFatal()
            logger.e("[CoreScheduler] Error sending Ellarix events", t)
            STUB_RESULT_PAIR
        }
    }

    /**
     * Collects ping statistics from the two best-effort probes (resolution + connectivity).
     * Each field is null when its respective probe declines to emit.
     * Returns null if no probe data is available.
     */
    private fun buildPingPayload(): PingPayload? {
        val resolution = resolutionProbe?.invoke()
        // A zero or negative connectivity value counts as no data.
        val connectivity = connectivityProbe?.invoke()?.takeIf { it > 0 }
        if (resolution == null && connectivity == null) return null
        return PingPayload(
            resolution?.unresolvedResolution,
            resolution?.droppedMessages,
            connectivity,
        )
    }

    /**
     * Routes a server status code to the right shutdown reason. Auth errors
     * and non-ping 4xx shut delivery down immediately; server errors do so
     * once the retries are exhausted. Ping 4xx/5xx are treated as transient.
     */
    private fun classifyResponse(
        status: HttpStatus,
        isPingCall: Boolean,
        retryAfterMs: Int?,
    ): Pair<HttpStatus, Int?> {
        return when {
            status.isUnauthorized || status.isForbidden -> {
                logger.w("[CoreScheduler] shutdown - client is Unauthorized or Forbidden: ${status.code}")
                shutdown(status)
                status to retryAfterMs
            }
            // For a ping, callers see STUB_RESULT_PAIR, not the real 4xx/5xx code.
            isPingCall && (status.isClientError || status.isServerError) -> {
                logger.w("[CoreScheduler] Ping HTTP ${status.code} — non-fatal (transient)")
                STUB_RESULT_PAIR
            }
            status.isClientError -> {
                logger.w("[CoreScheduler] Client error HTTP ${status.code} — shutting down event delivery")
                shutdown(status)
                status to retryAfterMs
            }
            // This reads retries before handleFlushInternal increments it for the current failure.
            // With MAX_SERVER_ERROR_RETRY = 5, the first five consecutive failures back off, and a
            // sixth that is a server error shuts delivery down.
            retries >= MAX_SERVER_ERROR_RETRY && status.isServerError -> {
                logger.w("[CoreScheduler] shutdown - max retries ($retries) exhausted on server error: ${status.code}")
                shutdown(status)
                status to retryAfterMs
            }
            else -> status to retryAfterMs
        }
    }

    private suspend fun waitAndRetry(waitTime: Long, status: HttpStatus? = null) {
        if (!isActive) return
        // Once five retries have been counted, the scope closes without waiting.
        if (retries < MAX_SERVER_ERROR_RETRY) {
            when {
                status?.isSuccess == true -> {
                    retries = 0
                    logger.d("[CoreScheduler] wait next:'$waitTime' ms")
                    delay(waitTime)
                }
                status?.isTooManyRequests == true -> {
                    retries = 0
                    val safeWaitTime = maxOf(waitTime, lastRefreshInterval)
                    logger.w("[CoreScheduler] Rate limited - waiting $safeWaitTime ms (min: $lastRefreshInterval ms)")
                    delay(safeWaitTime)
                }
                status?.isForbidden == true
                        || status?.isUnauthorized == true
                        || status?.isClientError == true -> {
                    // close() is used here, not shutdown(): no onBeforeShutdown hook runs and the
                    // connection status is not updated.
                    close()
                }
                else -> {
                    retries += 1
                    // Unlike the actor path, the backoff base here is the wait time passed in, not
                    // lastRefreshInterval.
                    val nextTime = nextBackoffDelay(
                        attempt = retries,
                        base = waitTime,
                        cap = MAX_BACKOFF_MS.toLong(),
                    )
                    logRetryBackoff(status?.isNetworkUnavailable ?: false, retries, nextTime)
                    delay(nextTime)
                }
            }
        } else {
            close()
        }
    }

    private fun logRetryBackoff(
        networkUnavailable: Boolean,
        retries: Int,
        nextTime: Long,
    ) {
        if (networkUnavailable) {
            logger.d("[CoreScheduler] Network unavailable — retry $retries in $nextTime ms")
        } else {
            logger.w("[CoreScheduler] retry:'$retries' -> retryTime '$nextTime' ms")
        }
    }

    private fun shutdown(status: HttpStatus? = null) {
        try {
            // The hook sees the last snapshot before close() empties it.
            onBeforeShutdown?.invoke(snapshot.get(), status)
        } catch (t: Throwable) {
            logger.w("[CoreScheduler] onBeforeShutdown hook failed: $t")
        }
        // Only shutdowns caused by a response carry a status. onFatalError passes none.
        status?.let { internalConfig.updateConnectionStatus(it) }
        // When reached from performSend, this cancels the scope that runs the actor itself, so the
        // actor loop ends on its next cancellation check.
        close()
    }

    private companion object {
        /**
         * This bounds both the events channel and the buffer, so up to 4_000 events can be queued
         * on top of 4_000 buffered.
         */
        const val EVENTS_CAPACITY = 4_000
        const val EVENTS_CAPACITY_WARN_LEVEL = 0.7

        const val MAX_SERVER_ERROR_RETRY = 5
        const val MAX_BACKOFF_MS = 5 * 60 * 1000

        /**
         * Delay before the first tick after start or resume.
         */
        const val START_DELAY = 5_000L

        /**
         * Soft cap on the number of queued events pulled into the buffer per
         * command on regular paths. Excess stays in the channel and is drained
         * on subsequent iterations. Bypassed for [SchedulerCommand.FlushAndPause],
         * which drains the entire queue.
         */
        const val MAX_DRAIN_PER_COMMAND = 500

        /**
         * This is returned whenever no request was made or the outcome could not be read.
         */
        val STUB_RESULT_PAIR: Pair<HttpStatus, Int?> = Pair(HttpStatus(0), null)
    }
}
