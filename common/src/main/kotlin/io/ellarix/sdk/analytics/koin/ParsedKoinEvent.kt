/*
 * Models the kinds of events a Koin log line can be parsed into, as a sealed hierarchy so that a
 * `when` over them can be exhaustive. Each subtype holds only the fields its event needs, and
 * durations are Double milliseconds.
 */
package io.ellarix.sdk.analytics.koin

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.FactoryKind

@EllarixInternalApi
sealed class ParsedKoinEvent {
    /**
     * qualifier and scopeId default to null when a lookup has neither.
     */
    data class StartGet(val componentName: String, val qualifier: String? = null, val scopeId: String? = null) :
        ParsedKoinEvent()

    data class EndGet(val componentName: String, val timeInMs: Double) : ParsedKoinEvent()
    /**
     * factoryKind is a typed FactoryKind here, while Index keeps it as a raw String.
     */
    data class Create(val componentName: String, val bindings: List<String>, val factoryKind: FactoryKind, val scopeName: String? = null) : ParsedKoinEvent()
    data class Init(val declaration: String) : ParsedKoinEvent()
    data class Index(val componentName: String, val factoryKind: String) : ParsedKoinEvent()
    data class ModulesLoad(val timeInMs: Double) : ParsedKoinEvent()
    data class KoinStarted(val timeInMs: Double) : ParsedKoinEvent()
    data class EagerCreate(val timeInMs: Double) : ParsedKoinEvent()
    data class ScopeCreate(val scopeId: String) : ParsedKoinEvent()
    data class ScopeDrop(val scopeId: String) : ParsedKoinEvent()
    /**
     * Param and Ignore carry no data, so each is a single object.
     */
    data object Param : ParsedKoinEvent()
    data class KoinLog(val content: String) : ParsedKoinEvent()
    data object Ignore : ParsedKoinEvent()
}
