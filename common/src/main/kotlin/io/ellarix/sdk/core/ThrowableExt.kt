package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi

/**
 * Runs [block], swallowing any [Throwable] it throws. Internal SDK use only.
 */
@EllarixInternalApi
inline fun safeLog(block: () -> Unit) {
    // Catches fatal errors too, unlike nonFatalOrNull.
    @Suppress("TooGenericExceptionCaught")
    try {
        block()
    } catch (_: Throwable) {
        // Intentionally swallowed
    }
}

/**
 * Runs [block] and returns its result, or `null` if it throws a non-fatal
 * [Throwable]. Fatal throwables (see [throwIfFatal]) are rethrown rather than
 * swallowed. Internal SDK use only.
 */
@EllarixInternalApi
inline fun <T> nonFatalOrNull(block: () -> T): T? {
    @Suppress("TooGenericExceptionCaught")
    return try {
        block()
    } catch (t: Throwable) {
        // Fatal throwables escape here. Only the rest become null.
        t.throwIfFatal()
        null
    }
}
