package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.event.EventAction
import io.ellarix.data.event.EventLevel
import io.ellarix.data.event.EventType
import io.ellarix.data.event.encodingChar
import io.ellarix.data.json.RawEvent
import io.ellarix.sdk.multiplatform.KMPTools
import kotlin.io.encoding.Base64

/**
 * Transforms raw SDK data into [RawEvent] instances.
 *
 * Handles truncation of stacktraces and large content, as well as format
 * conversions (e.g., Base64 encoding for trace stacktraces).
 */
@EllarixInternalApi
class RawEventFactory(private val orderIdManager: OrderIdManager) {

    companion object {
        private const val MAX_STACKTRACE_LINES = 100
        private const val MAX_CONTENT_SIZE = 16000
    }

    fun buildKoinEvent(level: EventLevel, msg: String, threadName: String): RawEvent =
        RawEvent(
            raDate = KMPTools.getInstantDate(),
            eventType = EventType.KOIN,
            level = level,
            threadName = threadName,
            content = msg,
            orderId = orderIdManager.getNewOrderId()
        )

    fun buildProperties(properties: Map<String, String>, threadName: String): List<RawEvent> =
        properties.map {
            // One event per property, each with its own order id, in the map's iteration order.
            RawEvent(
                raDate = KMPTools.getInstantDate(),
                eventType = EventType.SDK,
                level = EventLevel.INFO,
                threadName = threadName,
                content = buildContent(EventAction.SDK_PROPERTIES, hashMapOf(it.key to it.value).toString()),
                orderId = orderIdManager.getNewOrderId()
            )
        }

    fun buildLog(message: String, threadName: String): RawEvent =
        RawEvent(
            raDate = KMPTools.getInstantDate(),
            eventType = EventType.SDK,
            level = EventLevel.INFO,
            threadName = threadName,
            content = buildContent(EventAction.SDK_LOG, message),
            orderId = orderIdManager.getNewOrderId()
        )

    /**
     * Issue name and description share one field, separated by a newline; no thread name is
     * recorded.
     */
    fun buildIssue(issueName: String, description: String): RawEvent =
        RawEvent(
            raDate = KMPTools.getInstantDate(),
            eventType = EventType.SDK,
            level = EventLevel.INFO,
            threadName = "",
            content = buildContent(EventAction.SDK_ISSUE, "$issueName\n$description"),
            orderId = orderIdManager.getNewOrderId()
        )

    fun buildTrace(
        tag: String,
        threadName: String,
        stackTrace: String? = null,
        timeInMillis: Double
    ): RawEvent {
        val truncatedStack = stackTrace?.let {
            val lines = it.lines()
            // Keeps the first 100 lines; a 130-line stack gets a "... (30 more lines truncated)"
            // suffix.
            if (lines.size > MAX_STACKTRACE_LINES) {
                lines.take(MAX_STACKTRACE_LINES)
                    .joinToString("\n") + "\n... (${lines.size - MAX_STACKTRACE_LINES} more lines truncated)"
            } else it
        }
        // Base64 output contains no colons or newlines, so the stack cannot break the
        // ':'-separated fields. The stack's bytes are cut before encoding to what fits beside the
        // tag and time, in whole 3-byte groups, so the time stays and the stack still decodes.
        val room = MAX_CONTENT_SIZE - buildContent(EventAction.SDK_TRACE, tag, "", timeInMillis.toString()).length
        val encodedStack = truncatedStack?.let {
            val bytes = it.encodeToByteArray()
            Base64.encode(bytes.copyOf(minOf(bytes.size, room.coerceAtLeast(0) / 4 * 3)))
        }
        val rawContent = buildContent(EventAction.SDK_TRACE, tag, encodedStack, timeInMillis.toString())

        // The size limit applies to the whole assembled string, with the encoded stack, tag and
        // time included; only a tag longer than the limit still reaches it.
        return RawEvent(
            raDate = KMPTools.getInstantDate(),
            eventType = EventType.SDK,
            level = EventLevel.INFO,
            threadName = threadName,
            content = truncateContent(rawContent),
            orderId = orderIdManager.getNewOrderId()
        )
    }

    fun buildError(threadName: String, content: String): RawEvent =
        RawEvent(
            raDate = KMPTools.getInstantDate(),
            eventType = EventType.ERROR,
            level = EventLevel.ERROR,
            threadName = threadName,
            content = truncateContent(content),
            orderId = orderIdManager.getNewOrderId()
        )

    fun buildPingEvent(): RawEvent =
        RawEvent(
            raDate = KMPTools.getInstantDate(),
            eventType = EventType.SDK,
            level = EventLevel.NONE,
            threadName = "",
            content = EventAction.SDK_PING.encodingChar(),
            orderId = orderIdManager.getNewOrderId()
        )

    /**
     * Null parts are dropped rather than left empty, so a trace with no stack yields
     * "<code>:tag:12.5", not "<code>:tag::12.5".
     */
    internal fun buildContent(action: EventAction, vararg content: String?): String =
        listOf(action.encodingChar())
            .plus(content)
            .filterNotNull()
            .joinToString(separator = ":")

    private fun truncateContent(content: String): String =
        if (content.length > MAX_CONTENT_SIZE) {
            // The result can exceed MAX_CONTENT_SIZE: 16000 kept characters plus the 15-character
            // suffix.
            content.substring(0, MAX_CONTENT_SIZE) + "... (truncated)"
        } else content
}
