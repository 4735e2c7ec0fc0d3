package io.ellarix.sdk.logger

import io.ellarix.annotation.EllarixInternalApi

/**
 * The SDK's logger: [DefaultLogger] on the JVM, the Android logger on Android, and
 * [InternalLogger] in front of either.
 */
@EllarixInternalApi
interface Logger {
    fun d(msg: String)
    fun i(msg: String)
    fun w(msg: String)
    fun e(msg: String, exception: Throwable? = null)
}
