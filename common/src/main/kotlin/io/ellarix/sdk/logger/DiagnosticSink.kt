package io.ellarix.sdk.logger

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.event.EventLevel

/**
 * Receives SDK warnings and errors reported through [InternalLogger], together with
 * their [EventLevel], optional exception and optional subsystem hint.
 */
@EllarixInternalApi
fun interface DiagnosticSink {
    /**
     * subsystem is null unless the message starts with a [tag]. Calls from InternalLogger never
     * overlap, so warnings the sink logs are not re-emitted.
     */
    fun emit(level: EventLevel, message: String, exception: Throwable?, subsystem: String?)
}
