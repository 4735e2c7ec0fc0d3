package io.ellarix.sdk.logger

import io.ellarix.annotation.EllarixInternalApi

/**
 * Default implementation of the SDK logger that prints log messages to standard output.
 *
 * Each log message is prefixed with a tag and log level for better readability:
 * - `[Ellarix] - debug - message` for debug logs
 * - `[Ellarix] - info - message` for informational messages
 * - `[Ellarix] - warning - message` for warnings
 * - `[Ellarix] - error - message` for errors
 */
@EllarixInternalApi
class DefaultLogger : Logger {
    /**
     * Every line printed by this logger starts with this tag, then the level word, then the
     * message.
     */
    private val tag = "[Ellarix]"
    override fun d(msg: String) {
        println("$tag - debug - $msg")
    }

    override fun i(msg: String) {
        println("$tag - info - $msg")
    }

    override fun w(msg: String) {
        println("$tag - warning - $msg")
    }

    /**
     * The message is printed, then the exception's stack trace when there is one.
     */
    override fun e(msg: String, exception: Throwable?) {
        println("$tag - error - $msg")
        exception?.printStackTrace(System.out)
    }
}
