package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

/**
 * Whether a Koin scope was created or dropped.
 */
@EllarixInternalApi
@Serializable
enum class KoinScopeActionType {
    CREATE,
    DROP
}
