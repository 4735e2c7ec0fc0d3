package io.ellarix.sdk.analytics.koin

import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.core.throwIfFatal

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.logger.Logger

/**
 * Plug into [KoinApplication.logger] to report Koin log events to Ellarix.
 *
 * ```kotlin
 * startKoin { modules(appModule) }.analyticsLogger()
 * ```
 */
fun KoinApplication.analyticsLogger(
    defaultLogger: Logger? = null,
    sdkInstance: EllarixCore? = EllarixCore.getDefaultInstanceOrNull()
) {
    // Without an SDK instance there is nowhere to report, so the call does nothing.
    val core = sdkInstance ?: return
    koin.analyticsLogger(defaultLogger, core)
}

/** Plug into a [Koin] instance to report Koin log events to Ellarix. */
fun Koin.analyticsLogger(
    defaultLogger: Logger? = null,
    sdkInstance: EllarixCore? = EllarixCore.getDefaultInstanceOrNull()
) {
    val core = sdkInstance ?: return
    // If the claim is refused, return without touching this Koin's logger.
    if (!core.service.tryClaimKoinLoggerAttach()) return

    try {
        // Without an explicit logger, the current Koin logger becomes the delegate, so its output
        // continues after Ellarix.
        val defaultKoinLogger = defaultLogger ?: logger
        val koinLogger = EllarixKoinLogger(defaultKoinLogger, core.service)
        core.service.onKoinAttached(this)
        core.service.onKoinLoggerAttached(koinLogger)
        setupLogger(koinLogger)
        core.service.checkKoinLogger()
    } catch (t: Throwable) {
        // Release the claim before rethrowing so a failed attach does not block a later one.
        t.throwIfFatal()
        core.service.releaseKoinLoggerAttachClaim()
        throw t
    }
}
