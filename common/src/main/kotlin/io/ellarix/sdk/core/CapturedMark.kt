package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi

/**
 * One App marker captured with its identity, timing, track and label.
 */
@EllarixInternalApi
data class CapturedMark(
    val id: String,
    val order: Long,
    val date: String,
    val thread: String,
    val monotonicMs: Double,
    val track: String,
    val label: String
)
