package io.ellarix.sdk.core

import kotlin.random.Random

internal const val MAX_BACKOFF_EXPONENT = 30

/**
 * Bounded full-jitter: random delay over [0, min(cap, base * 2^attempt)].
 * A non-positive ceiling yields a delay of 0.
 */
internal fun nextBackoffDelay(
    attempt: Int,
    base: Long,
    cap: Long,
    random: Random = Random.Default,
): Long {
    // The ceiling is 0 when base is not positive, cap past the exponent limit, else base *
    // 2^attempt clamped to cap. Example: base 100, attempt 3, cap 5000 gives 800, so the delay
    // falls in 0..800.
    val ceiling = when {
        base <= 0L -> 0L
        // Stopping at 2^30 keeps the shift and the multiply from overflowing.
        attempt > MAX_BACKOFF_EXPONENT -> cap
        else -> minOf(base * (1L shl attempt), cap)
    }
    if (ceiling <= 0L) return 0L
    // nextLong excludes its upper bound, so +1 lets the ceiling itself be drawn. At Long.MAX_VALUE
    // that +1 would overflow, so the top value is left out there.
    val until = if (ceiling == Long.MAX_VALUE) Long.MAX_VALUE else ceiling + 1L
    return random.nextLong(0L, until)
}
