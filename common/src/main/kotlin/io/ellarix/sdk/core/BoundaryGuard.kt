package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.logger.InternalLogger

/**
 * Fail-open boundary: non-fatal throwables from [block] are contained and logged.
 */
@EllarixInternalApi
inline fun guardBoundary(
    logger: InternalLogger,
    where: String,
    block: () -> Unit
) {
    try {
        block()
    } catch (t: Throwable) {
        // Throwables that throwIfFatal treats as fatal propagate to the caller. Only the rest are
        // contained.
        t.throwIfFatal()
        // A missing class name or message is logged as "Throwable" or as empty text, so the log
        // line never shows "null".
        logger.d("[Boundary:$where] contained ${t::class.simpleName ?: "Throwable"}: ${t.message ?: ""}")
    }
}

/** Same contract as [guardBoundary], returning [fallback] on failure. */
@EllarixInternalApi
inline fun <T> guardBoundary(
    logger: InternalLogger,
    where: String,
    fallback: T,
    block: () -> T
): T = try {
    block()
} catch (t: Throwable) {
    t.throwIfFatal()
    logger.d("[Boundary:$where] contained ${t::class.simpleName ?: "Throwable"}: ${t.message ?: ""}")
    fallback
}
