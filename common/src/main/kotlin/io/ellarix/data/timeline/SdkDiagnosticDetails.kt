/*
 * Serializable record of optional SDK error diagnostics; every field defaults to null, so each may
 * be absent when decoded.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

@Serializable
@EllarixInternalApi
public data class SdkDiagnosticDetails(
    val stackTrace: String? = null,
    val exceptionType: String? = null,
    val sourceSubsystem: String? = null,
)
