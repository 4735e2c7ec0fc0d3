/*
 * Collects Koin messages from a flow. Each message is parsed and passed to the tracker with its
 * thread name and date, and each resulting event whose type is enabled is queued on the core.
 */
package io.ellarix.sdk.core

import io.ellarix.data.timeline.Log
import kotlinx.coroutines.flow.FlowCollector

internal class KoinMessageCollector(private val owner: EllarixService) : FlowCollector<EllarixService.KoinMessage> {
    override suspend fun emit(value: EllarixService.KoinMessage) {
        try {
            val parsed = owner.parser.parse(value.msg)
            val events = owner.tracker.onEvent(parsed, value.threadName, value.date)
            events.forEach { captured ->
                // Log events are only forwarded for verbatim-eligible messages
                if (captured.content is Log && !value.isVerbatimEligible) {
                    // Skips only this event; later events from the same message are still checked.
                    return@forEach
                }
                val eventType = owner.contentEventType(captured.content)
                if (owner.isEventTypeEnabled(eventType)) {
                    owner.core.enqueueEvent(captured)
                }
            }
        } catch (t: Throwable) {
            // Fatal errors are rethrown, while other failures are only logged, so collection goes
            // on with the next message.
            t.throwIfFatal()
            owner.logger.e("[EllarixService] Koin message processing failure: $t", t)
        }
    }
}
