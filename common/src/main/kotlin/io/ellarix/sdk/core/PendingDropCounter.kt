package io.ellarix.sdk.core

import java.util.concurrent.atomic.AtomicLong

/**
 * Thread-safe dropped-event counter.
 */
class PendingDropCounter {
    private val outstanding = AtomicLong(0)

    fun record(count: Long) {
        // Zero and negative counts are ignored, so only confirmDisclosed ever lowers the total.
        if (count > 0) outstanding.addAndGet(count)
    }

    /** Non-destructive read. */
    fun snapshot(): Long = outstanding.get()

    /** Subtract a confirmed-disclosed snapshot so a late `record()` is never lost. */
    fun confirmDisclosed(snapshot: Long) {
        outstanding.addAndGet(-snapshot)
    }
}
