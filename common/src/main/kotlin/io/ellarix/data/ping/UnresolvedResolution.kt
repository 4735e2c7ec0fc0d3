/*
 * Records how many resolutions are pending and how long the oldest has waited, in milliseconds.
 */
package io.ellarix.data.ping

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EllarixInternalApi
data class UnresolvedResolution(
    @SerialName("pendingResolutions")
    val pendingResolutions: Int,
    @SerialName("oldestPendingMs")
    val oldestPendingMs: Long,
) {
    init {
        // Runs on construction and on deserialization alike; a count of 0 or less throws
        // IllegalArgumentException, so zero pending is expressed as null in PingPayload.
        require(pendingResolutions > 0) { "pendingResolutions must be > 0; use null unresolvedResolution for zero-pending state" }
    }
}
