/*
 * Categories of events; unlike EventLevel, this enum has no serialization annotations.
 */
package io.ellarix.data.event

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
enum class EventType {
    KOIN,
    COMPOSE,
    ANDROID,
    ERROR,
    SDK
}
