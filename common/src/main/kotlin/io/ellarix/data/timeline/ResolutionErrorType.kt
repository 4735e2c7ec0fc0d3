package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

/**
 * Why a Koin resolution was reported as faulty.
 */
@EllarixInternalApi
@Serializable
enum class ResolutionErrorType {
    NO_RESOLUTION_CLOSING,
    ORPHANED_EVENT
}
