package io.ellarix.sdk.analytics.koin

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.core.EllarixService
import io.ellarix.sdk.multiplatform.KMPTools

import org.koin.core.logger.Level
import org.koin.core.logger.Logger

@EllarixInternalApi
class EllarixKoinLogger(
    delegateLogger: Logger? = null,
    private val service: EllarixService
) : Logger(Level.DEBUG) {

    /**
     * Delegate for chained mode. Receives messages after Ellarix; replaced via [wrapLogger]
     * only when that doesn't create a cycle.
     */
    private var delegateLogger: Logger? = delegateLogger
        set(value) { field = value }

    override fun display(level: Level, msg: String) {
        // Ellarix ALWAYS receives the event first, regardless of delegate level filter.
        val thread = KMPTools.getThreadName()
        service.dispatchKoinMessage(msg, thread, isVerbatimEligible = level >= Level.WARNING)
        // Then delegate using the DELEGATE's own level as gate — not Koin's level.
        val delegate = delegateLogger
        if (delegate != null && level >= delegate.level) {
            delegate.display(level, msg)
        }
    }

    /**
     * Stores [logger] as the delegate only when following its delegate chain doesn't lead
     * back to this instance.
     */
    internal fun wrapLogger(logger: Logger?) {
        // Passing null never forms a cycle, so it clears the delegate.
        if (createsCycleThrough(logger)) return
        delegateLogger = logger
    }

    private fun createsCycleThrough(candidate: Logger?): Boolean {
        var current = candidate
        // Only EllarixKoinLogger links can be followed. Any other logger ends the walk because
        // its delegate is not visible here.
        while (current is EllarixKoinLogger) {
            if (current === this) return true
            current = current.delegateLogger
        }
        return false
    }
}
