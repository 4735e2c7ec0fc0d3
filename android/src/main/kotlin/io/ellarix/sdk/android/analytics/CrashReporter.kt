package io.ellarix.sdk.android.analytics

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.core.EllarixService
import io.ellarix.sdk.logger.InternalLogger

@EllarixInternalApi
internal class CrashReporter(
    private val existing: Thread.UncaughtExceptionHandler? = null,
    private val service: EllarixService,
    private val logger: InternalLogger
) : Thread.UncaughtExceptionHandler {

    /**
     * Logging and saving failures are swallowed so the previously installed handler always runs in
     * finally. With no previous handler, nothing further is done here.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            try {
                logger.e("Unhandled exception: ${throwable.message}", throwable)
            } catch (e: Throwable) {
                // If logging fails, continue with crash reporting
            }

            // Save crash data
            service.saveOnError(thread.name, throwable.stackTraceToString())

        } catch (e: Throwable) {
            // If crash reporting itself fails, don't make things worse
        } finally {
            // Always call the original handler
            existing?.uncaughtException(thread, throwable)
        }
    }
}
