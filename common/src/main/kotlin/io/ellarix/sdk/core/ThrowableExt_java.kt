package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Walks the cause chain of a [Throwable] (with a cycle guard) and reports
 * whether any link is an [IOException].
 */
@EllarixInternalApi
fun Throwable.isTransientNetworkError(): Boolean {
    val seen = mutableSetOf<Throwable>()
    var t: Throwable? = this
    // The loop stops at the first cause already visited, so a cyclic chain ends. A
    // RuntimeException caused by an IOException returns true.
    while (t != null && seen.add(t)) {
        if (t is IOException) return true
        t = t.cause
    }
    return false
}

/**
 * Rethrows this throwable when it is fatal ([VirtualMachineError],
 * [InterruptedException], [CancellationException]); otherwise returns it.
 * Internal SDK use only.
 */
@EllarixInternalApi
fun Throwable.throwIfFatal(): Throwable {
    // Cancellation and interruption propagate instead of being swallowed as ordinary failures.
    when (this) {
        is VirtualMachineError, is InterruptedException, is CancellationException -> throw this
        else -> return this
    }
}

/** Function form of [Throwable.throwIfFatal]. */
@EllarixInternalApi
@JvmName("throwIfFatalOf")
fun throwIfFatal(t: Throwable): Throwable = t.throwIfFatal()

/** Function form of [Throwable.isTransientNetworkError]. */
@EllarixInternalApi
@JvmName("isTransientNetworkErrorOf")
fun isTransientNetworkError(t: Throwable): Boolean = t.isTransientNetworkError()
