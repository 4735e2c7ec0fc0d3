/*
 * Stamps marks on a monotonic millisecond timeline measured from when this object loads, plus a
 * base offset that can be set once. initializeMonotonicBaseMs takes effect only before the first
 * capture, which locks any unset base at 0. The sequence counter only records whether a capture
 * has happened. Each mark gets a new id, wall-clock date and the current monotonic time.
 */
package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.multiplatform.KMPTools
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.TimeSource

@EllarixInternalApi
object MarkCapture {

    private val monotonicOrigin = TimeSource.Monotonic.markNow()
    private val monotonicBaseBits = AtomicLong(UNSET_MONOTONIC_BASE_BITS)
    private val sequence = AtomicLong(0L)

    private const val UNSET_MONOTONIC_BASE_BITS = Long.MIN_VALUE
    private const val NANOS_PER_MS = 1_000_000.0

    /**
     * This does nothing once any capture has been counted. Negative bases become 0, and only the
     * first successful call takes effect, because the swap expects the unset sentinel.
     */
    internal fun initializeMonotonicBaseMs(baseMs: Double) {
        if (sequence.get() != 0L) return
        monotonicBaseBits.compareAndSet(
            UNSET_MONOTONIC_BASE_BITS,
            baseMs.coerceAtLeast(0.0).toBits(),
        )
    }

    fun capture(order: Long, thread: String, track: String, label: String): CapturedMark {
        sequence.getAndIncrement()
        // The first capture fixes an unset base at 0, so a base set at the same moment cannot
        // put later marks on another timeline.
        monotonicBaseBits.compareAndSet(UNSET_MONOTONIC_BASE_BITS, 0.0.toBits())
        return CapturedMark(
            id = KMPTools.getUUID(),
            order = order,
            date = KMPTools.getInstantDate(),
            thread = thread,
            monotonicMs = nowMonotonicMs(),
            track = track,
            label = label,
        )
    }

    /**
     * For example, with a base of 1200.0 and 3,500,000 ns elapsed since load, this returns 1203.5.
     */
    fun nowMonotonicMs(): Double =
        monotonicBaseMs() + (monotonicOrigin.elapsedNow().inWholeNanoseconds / NANOS_PER_MS)

    internal fun resetForTest() {
        monotonicBaseBits.set(UNSET_MONOTONIC_BASE_BITS)
        sequence.set(0L)
    }

    private fun monotonicBaseMs(): Double {
        val bits = monotonicBaseBits.get()
        return if (bits == UNSET_MONOTONIC_BASE_BITS) 0.0 else Double.fromBits(bits)
    }
}
