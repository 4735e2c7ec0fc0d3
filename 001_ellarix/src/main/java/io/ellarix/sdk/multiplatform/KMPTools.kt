package io.ellarix.sdk.multiplatform

import java.util.UUID

internal object KMPTools {

    val timeInMs: Long
        get() = System.currentTimeMillis()

    fun getUUID(): String = UUID.randomUUID().toString()

    /**
     * Reads the clock on every call and formats the result in UTC with millisecond precision.
     */
    fun getInstantDate(): String = DateFormatter.formatMillisToIsoUtc(timeInMs)

    fun getThreadName(): String = Thread.currentThread().name

    fun getThreadStackTrace(): String =
        Thread.currentThread().stackTrace.joinToString("\n")
}
