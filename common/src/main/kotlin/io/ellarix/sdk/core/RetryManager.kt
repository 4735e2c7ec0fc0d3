package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.logger.InternalLogger
import kotlinx.coroutines.delay

/**
 * Retry utility that handles both exception-based failures and result-validation failures.
 *
 * Unlike a pure exception retry, this also retries when the operation succeeds but its result
 * is invalid according to a [validResult] predicate.
 *
 * Any non-fatal [Throwable] counts as an attempt and is retried where appropriate.
 */
@EllarixInternalApi
class RetryManager(
    private val logger: InternalLogger,
    private val defaultTimes: Int = 3,
    private val defaultDelayMs: Long = 30_000
) {
    /**
     * Executes [block] with retry logic.
     * Retries on non-fatal exceptions AND when [validResult] returns false.
     *
     * Requires [times] >= 1; otherwise no attempts are made and an [IllegalStateException] is
     * thrown (without invoking [block]).
     *
     * Throws any [Throwable] (including exceptions) from the final attempt.
     */
    suspend fun <T> retryOnError(
        times: Int = defaultTimes,
        delay: Long = defaultDelayMs,
        message: String,
        validResult: (T) -> Boolean,
        block: suspend () -> T
    ): T {
        var attempt = 0
        var lastOutcome: Result<T>? = null
        while (attempt < times) {
            val outcome = runAttempt(block)
            // validResult runs only on a successful outcome, so getOrThrow cannot throw here.
            val success = outcome.isSuccess && validResult(outcome.getOrThrow())
            if (success) return outcome.getOrThrow()

            // After the last attempt, a successful but invalid result is returned, not thrown.
            lastOutcome = outcome
            attempt++
            logAttempt(message, attempt, times, delay, outcome)
            // No wait follows the final attempt; with the defaults, three attempts wait at most 2
            // × 30000 ms.
            if (attempt < times) delay(delay)
        }
        // The last outcome is returned or rethrown; the throw below is only reached when times < 1.
        lastOutcome?.let { return it.getOrThrow() }
        throw IllegalStateException("retryOnError requires times >= 1, was $times")
    }

    /** Executes [block] with retry logic, treating every successful result as valid. */
    suspend fun <T> retryOnError(
        times: Int = defaultTimes,
        delay: Long = defaultDelayMs,
        message: String,
        block: suspend () -> T
    ): T = retryOnError(times, delay, message, { true }, block)

    /** Runs [block] once, returning the outcome instead of throwing. Rethrows fatal throwables. */
    private suspend fun <T> runAttempt(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: Throwable) {
        // Fatal throwables escape immediately: they are not counted, logged or retried.
        e.throwIfFatal()
        Result.failure(e)
    }

    private fun logAttempt(message: String, attempt: Int, times: Int, delay: Long, outcome: Result<*>) {
        val failureDetail = outcome.exceptionOrNull()?.let { "${it::class.simpleName ?: "Unknown"}: $it" }
            ?: "invalid result: '${outcome.getOrNull() ?: "null"}'"
        // Uses the same check as the loop, so the final attempt logs "no more retries".
        val retryInfo = if (attempt < times) "retrying in ${delay}ms" else "no more retries"
        logger.d("$message - attempt $attempt $failureDetail -> $retryInfo")
    }
}
