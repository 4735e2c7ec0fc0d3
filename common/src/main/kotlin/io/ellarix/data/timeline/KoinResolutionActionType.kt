package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

/**
 * What a Koin resolution did: created an instance, got an existing one, or found none.
 */
@EllarixInternalApi
@Serializable
enum class KoinResolutionActionType {
    CREATE,
    GET,
    NOT_FOUND
}
