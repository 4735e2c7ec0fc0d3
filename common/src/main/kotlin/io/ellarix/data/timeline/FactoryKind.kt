package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

/**
 * Kind of a Koin definition, as Koin names it in its log lines.
 */
@EllarixInternalApi
@Serializable
enum class FactoryKind {
    Singleton,
    Factory,
    Scoped
}
