/*
 * Prefers a non-blank stored last session id, then a non-blank current id, otherwise null.
 */
package io.ellarix.sdk.core

fun resolveNativeCrashReportSessionId(
    storedLastSessionId: String?,
    currentSessionId: String?,
): String? =
    when {
        !storedLastSessionId.isNullOrBlank() -> storedLastSessionId
        !currentSessionId.isNullOrBlank() -> currentSessionId
        else -> null
    }
