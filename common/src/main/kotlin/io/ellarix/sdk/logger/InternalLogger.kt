/*
 * Forwards log messages to a lazily resolved Logger, passing debug messages only when
 * config.useDebugLogs is set. Warnings and errors also go to the optional diagnosticSink, tagged
 * with a subsystem taken from a leading bracketed prefix.
 */
package io.ellarix.sdk.logger

import co.touchlab.stately.concurrency.AtomicBoolean
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.event.EventLevel
import io.ellarix.sdk.config.InternalConfig

@EllarixInternalApi
class InternalLogger(
    private val _logger: Lazy<Logger>,
    private val config: InternalConfig,
) : Logger {
    private val logger: Logger by lazy { _logger.value }

    @kotlin.concurrent.Volatile
    internal var diagnosticSink: DiagnosticSink? = null

    /**
     * Reentrancy guard for [emitDiagnostic].
     */
    private val emitting = AtomicBoolean(false)

    override fun d(msg: String) {
        if (config.useDebugLogs) {
            logger.d(msg)
        }
    }

    override fun i(msg: String) {
        logger.i(msg)
    }

    override fun w(msg: String) {
        logger.w(msg)
        emitDiagnostic(EventLevel.WARN, msg)
    }

    override fun e(msg: String, exception: Throwable?) {
        logger.e(msg, exception)
        emitDiagnostic(EventLevel.ERROR, msg, exception)
    }

    private fun emitDiagnostic(level: EventLevel, msg: String, exception: Throwable? = null) {
        val sink = diagnosticSink ?: return
        // One flag shared by all threads: a w or e call made by the sink itself, or from another
        // thread during an emit, skips the sink instead of recursing.
        if (!emitting.compareAndSet(false, true)) return
        try {
            sink.emit(level, msg, exception, extractSubsystem(msg))
        } finally {
            emitting.value = false
        }
    }

    /**
     * "[Net] timeout" yields "Net", while "Net timeout" or "[Net" yields null.
     */
    private fun extractSubsystem(msg: String): String? {
        if (msg.isEmpty() || msg[0] != '[') return null
        val end = msg.indexOf(']')
        if (end < 0) return null
        return msg.substring(1, end)
    }
}
