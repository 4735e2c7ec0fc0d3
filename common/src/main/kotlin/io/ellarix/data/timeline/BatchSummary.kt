/*
 * Holds a serializable summary of one timeline batch, recording its priority, event count,
 * categories and what kinds of data and errors it carries.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from input, which then decodes to false, zero or null.
 */
@Serializable
@EllarixInternalApi
public data class BatchSummary(
    val priority: Priority,
    val eventCount: Int,
    val categories: Set<TimelineCategory>,
    val hasCrashData: Boolean = false,
    val hasDiagnostics: Boolean = false,
    val hasLifecycleEvents: Boolean = false,
    val errorCount: Int = 0,
    val diagnosticCount: Int = 0,
    val droppedEventsSinceLastBatch: Long? = null,
) {
    /**
     * Each priority is written as its lowercase serial name rather than the constant name.
     */
    @Serializable
    public enum class Priority {
        @SerialName("critical")
        CRITICAL,

        @SerialName("high")
        HIGH,

        @SerialName("normal")
        NORMAL,
    }
}
