package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

/**
 * Wrapper type ensuring visit-related IDs are not mixed with other string IDs.
 */
@JvmInline
@Serializable
@EllarixInternalApi
value class VisitId(val raw: String)
