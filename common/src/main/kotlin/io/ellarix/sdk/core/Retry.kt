/*
 * Runs a suspending block up to times attempts, pausing delay milliseconds after every failure,
 * the last included, then rethrows the final exception.
 */
package io.ellarix.sdk.core

import kotlinx.coroutines.delay

suspend fun <T> retryOnError(times: Int = 3, delay: Long = 30_000, message: String, block: suspend () -> T): T {
    var currentAttempt = 0
    var lastException: Exception? = null

    while (currentAttempt < times) {
        try {
            return block()
        } catch (e: Exception) {
            currentAttempt++
            lastException = e
            println("$message - Attempt $currentAttempt failed: ${e.message}")
            delay(delay)
        }
    }
    // The fallback applies only when times is 0 or less, so block never runs.
    throw lastException ?: IllegalStateException("Unknown error during retry")
}
