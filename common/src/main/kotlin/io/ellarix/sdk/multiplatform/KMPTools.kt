/*
 * Gathers JVM clock, random UUID and current-thread helpers behind one object.
 */
package io.ellarix.sdk.multiplatform

import java.util.UUID

internal object KMPTools {

    fun getTimeInMs(): Long = System.currentTimeMillis()

    fun getUUID(): String = UUID.randomUUID().toString()

    /**
     * Formats the current epoch milliseconds in UTC, so 0 ms would give 1970-01-01T00:00:00.000Z.
     */
    fun getInstantDate(): String = DateFormatter.formatMillisToIsoUtc(getTimeInMs())

    fun getThreadName(): String = Thread.currentThread().name

    fun getThreadStackTrace(): String =
        Thread.currentThread().stackTrace.joinToString("\n")
}
