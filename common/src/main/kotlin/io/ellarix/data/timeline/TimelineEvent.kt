/*
 * Holds one timeline entry. When no id is passed, KMPTools.getUUID() is called again for each new
 * instance, order defaults to 0L and title defaults to an empty string.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.multiplatform.KMPTools
import kotlinx.serialization.Serializable

@EllarixInternalApi
@Serializable
data class TimelineEvent(
    val id: String = KMPTools.getUUID(),
    val order: Long = 0L,
    val date: String,
    val thread: String,
    val category: TimelineCategory,
    val title: String? = "",
    val content: AbstractEventContent
)
