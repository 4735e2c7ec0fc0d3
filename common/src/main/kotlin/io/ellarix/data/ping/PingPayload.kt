/*
 * Describes one ping report; every field is nullable and defaults to null, so any key may be
 * absent from the input and deserialization still succeeds.
 */
package io.ellarix.data.ping

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EllarixInternalApi
data class PingPayload(
    @SerialName("unresolvedResolution")
    val unresolvedResolution: UnresolvedResolution? = null,
    @SerialName("droppedMessages")
    val droppedMessages: Int? = null,
    @SerialName("connectivityIssues")
    val connectivityIssues: Int? = null,
)
