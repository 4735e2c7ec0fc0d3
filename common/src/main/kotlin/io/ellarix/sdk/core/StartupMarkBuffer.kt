package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.StartupLaunchSource
import io.ellarix.data.timeline.StartupReason
import io.ellarix.data.timeline.StartupType
import io.ellarix.sdk.config.ConsentState
import io.ellarix.sdk.multiplatform.KMPTools
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide staging point for startup marks and the startup capture.
 *
 * This buffer holds startup marks in arrival order and at most one [CapturedStartup]
 * until [drainTo] decides whether to ship them or discard them
 * ([ConsentState.NOT_GRANTED]).
 */
@EllarixInternalApi
object StartupMarkBuffer {
    /**
     * Hard cap on how many marks we hold: a runaway caller should not exhaust
     * memory. The buffer keeps the oldest marks and drops the newest
     * if the cap is hit.
     */
    const val MAX_PENDING_MARKS: Int = 128

    private const val DEFAULT_TRACK = "startup"
    private const val MAX_FIELD_LENGTH = 200

    /**
     * Seeded at Long.MIN_VALUE so the first addAndGet yields MIN_VALUE + 1. Marks and the startup
     * capture draw from this one counter, so their order values can be compared with each other.
     */
    private val order = AtomicLong(Long.MIN_VALUE)

    /**
     * Counts marks rejected at the cap since the last drain or clear. Drains only report it and
     * reset it to 0.
     */
    private val droppedNewest = AtomicLong(0)

    private val pending: AtomicReference<List<CapturedMark>> = AtomicReference(emptyList())

    private val pendingStartup: AtomicReference<CapturedStartup?> = AtomicReference(null)

    fun captureUserMark(
        label: String,
        track: String = DEFAULT_TRACK,
        thread: String = KMPTools.getThreadName(),
    ): Boolean = capture(label = label, track = track, thread = thread)

    fun captureStartup(
        processStartMs: Double,
        firstFrameMs: Double,
        durationMs: Double,
        launchSource: StartupLaunchSource? = null,
        type: StartupType? = null,
        thread: String = KMPTools.getThreadName(),
        startReason: StartupReason? = null,
        launchAnchorMonotonicMs: Double? = null,
        rawStartTypeCode: Int? = null,
        rawStartReasonCode: Int? = null,
        bootImportance: Int? = null,
    ) {
        val captured = CapturedStartup(
            id = KMPTools.getUUID(),
            order = order.addAndGet(1),
            date = KMPTools.getInstantDate(),
            thread = thread,
            processStartMs = processStartMs,
            firstFrameMs = firstFrameMs,
            durationMs = durationMs,
            launchSource = launchSource,
            type = type,
            startReason = startReason,
            launchAnchorMonotonicMs = launchAnchorMonotonicMs,
            rawStartTypeCode = rawStartTypeCode,
            rawStartReasonCode = rawStartReasonCode,
            bootImportance = bootImportance,
        )
        // Replaces any earlier unsent capture, so only the latest startup survives until the next
        // drain.
        pendingStartup.set(captured)
    }

    /**
     * Routes the buffered data once the user's consent is known. Atomically swaps
     * the pending marks out so concurrent captures don't see torn writes.
     * Behavior by state:
     *  - [ConsentState.PENDING]: no-op, everything stays buffered.
     *  - [ConsentState.NOT_GRANTED]: discard.
     *  - any other state: send to [service].
     *
     * Unless consent is still pending, the buffer is cleared regardless of outcome.
     */
    fun drainTo(service: EllarixService, consentState: ConsentState) {
        // No-op while we haven't seen the consent gate yet. Marks captured during
        // this window stay in the buffer.
        if (consentState == ConsentState.PENDING) return

        // The three swaps are separate atomic steps. A capture that lands between them goes into
        // the next drain.
        val captured = atomicGetAndSet(emptyList())
        val capturedStartup = atomicGetAndSetStartup(null)
        val dropped = atomicGetAndSetDropped(0)

        // Logged before the consent check, so drops are reported even when the data is then
        // discarded.
        if (dropped > 0L) {
            service.logger.d(
                "[StartupMarkBuffer] Dropped $dropped over-capacity startup mark(s)",
            )
        }
        // This runs after the swaps, so denied data is already cleared from the buffer.
        if (consentState == ConsentState.NOT_GRANTED) return

        // The startup capture is sent before the marks.
        if (capturedStartup != null) {
            service.sendCapturedStartup(capturedStartup)
        }

        if (captured.isNotEmpty()) {
            service.sendCapturedMarks(captured)
        }
    }

    /** Resets the buffer to a known empty state. */
    fun clear() {
        pending.set(emptyList())
        pendingStartup.set(null)
        droppedNewest.set(0)
    }

    fun snapshotForTest(): List<CapturedMark> = pending.get()

    fun startupSnapshotForTest(): CapturedStartup? = pendingStartup.get()

    fun droppedNewestForTest(): Long = droppedNewest.get()

    private fun capture(
        label: String,
        track: String,
        thread: String,
    ): Boolean {
        // Values are trimmed, then cut to 200 chars; "  boot  " becomes "boot". A value that is
        // blank after trimming is rejected before an order number is taken. An over-cap mark still
        // takes one.
        val cleanLabel = label.trim().take(MAX_FIELD_LENGTH)
        val cleanTrack = track.trim().take(MAX_FIELD_LENGTH)
        if (cleanLabel.isEmpty() || cleanTrack.isEmpty()) return false

        val captured = MarkCapture.capture(
            order = order.addAndGet(1),
            thread = thread,
            track = cleanTrack,
            label = cleanLabel,
        )

        while (true) {
            val current = pending.get()
            // The cap is re-checked on every retry. The drop is counted once, because the method
            // returns.
            if (current.size >= MAX_PENDING_MARKS) {
                droppedNewest.addAndGet(1)
                return false
            }
            // Builds a new list and leaves the published one untouched. The CAS fails and the loop
            // retries if another capture swapped the list meanwhile.
            val updated = current + captured
            if (pending.compareAndSet(current, updated)) return true
        }
    }

    private fun atomicGetAndSet(
        replacement: List<CapturedMark>,
    ): List<CapturedMark> {
        while (true) {
            val current = pending.get()
            if (pending.compareAndSet(current, replacement)) return current
        }
    }

    private fun atomicGetAndSetStartup(
        replacement: CapturedStartup?,
    ): CapturedStartup? {
        while (true) {
            val current = pendingStartup.get()
            if (pendingStartup.compareAndSet(current, replacement)) return current
        }
    }

    private fun atomicGetAndSetDropped(replacement: Long): Long {
        while (true) {
            val current = droppedNewest.get()
            if (droppedNewest.compareAndSet(current, replacement)) return current
        }
    }
}
