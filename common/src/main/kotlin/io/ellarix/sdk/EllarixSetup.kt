package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.core.throwIfFatal

/**
 * Shared Ellarix setup logic.
 */

/**
 * Invokes a user [onConfig] lambda against the given core.
 *
 * A non-fatal exception thrown by the lambda is logged and swallowed, so setup
 * proceeds with whatever configuration was applied before it threw. Fatal
 * errors are rethrown via [throwIfFatal].
 */
@EllarixInternalApi
fun EllarixCore.invokeConfigSafely(onConfig: (EllarixCore.() -> Unit)?) {
    try {
        // A null onConfig skips configuration entirely.
        onConfig?.invoke(this)
    } catch (t: Throwable) {
        // Fatal errors must bubble up rather than be logged as a configuration failure.
        throwIfFatal(t)
        // Only non-fatal throwables reach this log, because throwIfFatal rethrows the rest.
        logger.e("User configuration lambda threw exception: $t", t)
    }
}
