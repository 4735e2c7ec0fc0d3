package io.ellarix.sdk.http

import io.ellarix.sdk.logger.InternalLogger
import io.ellarix.sdk.multiplatform.KMPTools
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks per-key rate-limit budgets from `X-RateLimit-Remaining` /
 * `X-RateLimit-Reset` response headers and enforces remaining time before
 * the next attempt when the budget has been exhausted.
 *
 * Responses without both headers clear any stored budget for their key.
 */
internal class RateLimiter(
    private val logger: InternalLogger,
    /** Current time in milliseconds; defaults to [KMPTools.getTimeInMs]. */
    private val clock: () -> Long = { KMPTools.getTimeInMs() },
) {
    // Guards all access to buckets. It is released before delay, so one key's wait never blocks
    // other keys or update.
    private val mutex = Mutex()

    private data class State(val remaining: Int, val resetSeconds: Long)

    private val buckets = mutableMapOf<String, State>()

    /**
     * Wait until [key] may be tried again if its rate-limit budget is
     * exhausted. Returns `true` if a wait happened (caller should retry),
     * `false` if no wait was needed.
     */
    suspend fun awaitIfNeeded(key: String): Boolean {
        val state = mutex.withLock { buckets[key] } ?: return false
        if (state.remaining > 0) return false
        // Reset is read as epoch seconds. With reset 1000 and clock 995_500 ms, the wait is (1000
        // - 995) * 1000 = 5000 ms. Past resets clamp to 0, and waits cap at 30 minutes.
        val waitMs = (state.resetSeconds - clock() / 1000)
            .coerceIn(0L, MAX_RATE_LIMIT_WAIT_SECONDS) * 1_000
        return if (waitMs > 0) {
            logger.d("[RateLimit] $key exhausted, waiting ${waitMs / 1_000}s")
            delay(waitMs)
            // Reset bucket — the wait window has elapsed, the server should
            // give us a fresh budget.
            mutex.withLock { buckets.remove(key) }
            true
        } else {
            // The reset time has already passed, so the exhausted state is dropped without
            // waiting.
            mutex.withLock { buckets.remove(key) }
            false
        }
    }

    /** Record observed rate-limit headers for [key]; clears its state if either header is missing or invalid. */
    suspend fun update(key: String, headers: Map<String, List<String>>) {
        val remaining = header(headers, "X-RateLimit-Remaining")?.toIntOrNull()
        val reset = header(headers, "X-RateLimit-Reset")?.toLongOrNull()
        mutex.withLock {
            if (remaining != null && reset != null) {
                // A remaining of zero or below is treated as exhausted by awaitIfNeeded.
                buckets[key] = State(remaining, reset)
            } else {
                buckets.remove(key)
            }
        }
    }

    private fun header(h: Map<String, List<String>>, name: String): String? {
        return h.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
    }

    private companion object {
        // Upper bound on a single rate-limit wait.
        const val MAX_RATE_LIMIT_WAIT_SECONDS = 1800L
    }
}
