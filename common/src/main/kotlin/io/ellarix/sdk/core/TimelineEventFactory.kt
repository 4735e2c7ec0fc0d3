/*
 * Builds timeline events for screens, UI, logs, issues, properties, traces, marks, startup, SDK
 * diagnostics, app state and crashes. Each event gets a category, a title, a thread, an order id
 * from the shared OrderIdManager and a date. Most builders take the order id and date at build
 * time. Marks and startup work in two steps: a capture call takes the order id and other values
 * right away, and a later build call reuses them. The event therefore keeps its capture-time order
 * even if it is built later. Crash and diagnostic stack traces pass through truncateContent.
 */
package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.event.EventLevel
import io.ellarix.data.timeline.ActiveScreenSnapshot
import io.ellarix.data.timeline.AppState
import io.ellarix.data.timeline.Crash
import io.ellarix.data.timeline.Issue
import io.ellarix.data.timeline.Log
import io.ellarix.data.timeline.Mark
import io.ellarix.data.timeline.Property
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.SdkDiagnostic
import io.ellarix.data.timeline.SdkDiagnosticDetails
import io.ellarix.data.timeline.SdkStartup
import io.ellarix.data.timeline.StartupLaunchSource
import io.ellarix.data.timeline.StartupReason
import io.ellarix.data.timeline.StartupType
import io.ellarix.data.timeline.TimelineCategory
import io.ellarix.data.timeline.TimelineEvent
import io.ellarix.data.timeline.Trace
import io.ellarix.data.timeline.UiInteraction
import io.ellarix.data.timeline.UiPerformance
import io.ellarix.sdk.multiplatform.KMPTools

/**
 * Factory for [TimelineEvent] instances and their supporting
 * captured payloads (CapturedMark, CapturedStartup).
 *
 * Each built event takes a new order id from [OrderIdManager].
 * Thread names are passed explicitly by the caller.
 */
@EllarixInternalApi
internal class TimelineEventFactory(
    private val orderIdManager: OrderIdManager
) {
    /**
     * These limits are shared by the builders below and only read, never changed.
     */
    private companion object {
        /**
         * Counts characters of crash and diagnostic stack traces; the truncation marker is added
         * after cutting, so a truncated result is longer than this limit by the marker's length.
         */
        private const val MAX_CONTENT_SIZE = 16000
        /**
         * Only mark and SDK diagnostic titles are clipped to this limit; buildLog, buildIssue and
         * buildProperty use their titles uncut.
         */
        private const val MAX_TITLE_LENGTH = 200
    }

    // --- Screen & UI ---

    fun buildScreenLifecycleEvent(content: ScreenLifecycle) = TimelineEvent(
        category = TimelineCategory.SCREEN,
        title = content.name,
        thread = "main",
        order = orderIdManager.getNewOrderId(),
        date = KMPTools.getInstantDate(),
        content = content
    )

    /**
     * The title joins name and kind with a colon, and the thread is fixed to "main" whatever
     * thread calls this, as in the other screen builders and buildAppStateEvent.
     */
    fun buildUiPerformanceEvent(content: UiPerformance) = TimelineEvent(
        category = TimelineCategory.SCREEN,
        title = "${content.name}:${content.kind}",
        thread = "main",
        order = orderIdManager.getNewOrderId(),
        date = KMPTools.getInstantDate(),
        content = content
    )

    /**
     * This uses the same SCREEN category and title format as buildUiPerformanceEvent, so only the
     * content type tells the two apart.
     */
    fun buildUiInteractionEvent(content: UiInteraction) = TimelineEvent(
        category = TimelineCategory.SCREEN,
        title = "${content.name}:${content.kind}",
        thread = "main",
        order = orderIdManager.getNewOrderId(),
        date = KMPTools.getInstantDate(),
        content = content
    )

    // --- Diagnostics ---

    fun buildLog(message: String, threadName: String) = TimelineEvent(
        category = TimelineCategory.SDK,
        title = message,
        thread = threadName,
        order = orderIdManager.getNewOrderId(),
        date = KMPTools.getInstantDate(),
        content = Log(level = EventLevel.INFO, message = message)
    )

    /**
     * No thread is taken here, so issue events carry an empty thread string, and their level is
     * always INFO.
     */
    fun buildIssue(title: String, description: String) = TimelineEvent(
        category = TimelineCategory.SDK,
        title = title,
        thread = "",
        order = orderIdManager.getNewOrderId(),
        date = KMPTools.getInstantDate(),
        content = Issue(level = EventLevel.INFO, issueTitle = title, issueDescription = description)
    )

    /**
     * With key "plan" and value "pro" the title is "plan=pro"; neither part is truncated.
     */
    fun buildProperty(key: String, value: String, threadName: String) = TimelineEvent(
        category = TimelineCategory.SDK,
        title = "$key=$value",
        thread = threadName,
        order = orderIdManager.getNewOrderId(),
        date = KMPTools.getInstantDate(),
        content = Property(key, value)
    )

    /**
     * The stackTrace is passed to Trace as given, with no truncation. timeInMillis comes from the
     * caller, while the event date is the instant of this call.
     */
    fun buildTrace(tag: String, threadName: String, stackTrace: String? = null, timeInMillis: Double) = TimelineEvent(
        category = TimelineCategory.SDK,
        title = tag,
        thread = threadName,
        order = orderIdManager.getNewOrderId(),
        date = KMPTools.getInstantDate(),
        content = Trace(timeInMillis, tag, stackTrace)
    )

    // --- Marks ---

    /** Captures mark data now; [buildMark] turns it into an event later. */
    fun captureMark(label: String, track: String, threadName: String): CapturedMark =
        MarkCapture.capture(
            order = orderIdManager.getNewOrderId(),
            thread = threadName,
            track = track,
            label = label
        )

    /**
     * This reuses the captured id, order and date instead of drawing new ones, so the mark sorts
     * where it was captured. Track "net" and label "load" give the title "net:load", clipped to
     * 200 characters.
     */
    fun buildMark(captured: CapturedMark) = TimelineEvent(
        id = captured.id,
        category = TimelineCategory.SDK,
        title = "${captured.track}:${captured.label}".take(MAX_TITLE_LENGTH),
        thread = captured.thread,
        order = captured.order,
        date = captured.date,
        content = Mark(
            track = captured.track,
            label = captured.label,
            monotonicMs = captured.monotonicMs
        )
    )

    // --- Startup ---

    /** Captures startup data now; [buildStartup] turns it into an event later. */
    fun captureStartup(
        processStartMs: Double,
        firstFrameMs: Double,
        durationMs: Double,
        launchSource: StartupLaunchSource?,
        type: StartupType?,
        threadName: String,
        startReason: StartupReason? = null,
        launchAnchorMonotonicMs: Double? = null,
        rawStartTypeCode: Int? = null,
        rawStartReasonCode: Int? = null,
        bootImportance: Int? = null
    ): CapturedStartup =
        CapturedStartup(
            id = KMPTools.getUUID(),
            order = orderIdManager.getNewOrderId(),
            date = KMPTools.getInstantDate(),
            thread = threadName,
            processStartMs = processStartMs,
            firstFrameMs = firstFrameMs,
            durationMs = durationMs,
            launchSource = launchSource,
            type = type,
            startReason = startReason,
            launchAnchorMonotonicMs = launchAnchorMonotonicMs,
            rawStartTypeCode = rawStartTypeCode,
            rawStartReasonCode = rawStartReasonCode,
            bootImportance = bootImportance
        )

    /**
     * The title uses the lowercased enum name of the type, and a null type yields
     * "startup:unknown". Id, order and date come from captureStartup.
     */
    fun buildStartup(captured: CapturedStartup) = TimelineEvent(
        id = captured.id,
        category = TimelineCategory.SDK,
        title = "startup:${captured.type?.name?.lowercase() ?: "unknown"}",
        thread = captured.thread,
        order = captured.order,
        date = captured.date,
        content = SdkStartup(
            processStartMs = captured.processStartMs,
            firstFrameMs = captured.firstFrameMs,
            durationMs = captured.durationMs,
            launchSource = captured.launchSource,
            type = captured.type,
            startReason = captured.startReason,
            launchAnchorMonotonicMs = captured.launchAnchorMonotonicMs,
            rawStartTypeCode = captured.rawStartTypeCode,
            rawStartReasonCode = captured.rawStartReasonCode,
            bootImportance = captured.bootImportance
        )
    )

    // --- SDK diagnostics ---

    fun buildSdkDiagnostic(
        level: EventLevel,
        message: String,
        threadName: String,
        exception: Throwable? = null,
        subsystem: String? = null
    ) = TimelineEvent(
        category = TimelineCategory.SDK,
        title = message.take(MAX_TITLE_LENGTH),
        thread = threadName,
        order = orderIdManager.getNewOrderId(),
        date = KMPTools.getInstantDate(),
        content = SdkDiagnostic(
            message = message,
            level = level,
            details = if (exception != null || subsystem != null) {
                // Details exist only when an exception or a subsystem is given. exceptionType is
                // the Kotlin simple class name, which is null for anonymous classes, and the stack
                // trace is truncated the same way as crash content.
                SdkDiagnosticDetails(
                    stackTrace = exception?.stackTraceToString()?.let { truncateContent(it) },
                    exceptionType = exception?.let { it::class.simpleName },
                    sourceSubsystem = subsystem
                )
            } else null
        )
    )

    // --- Lifecycle & errors ---

    fun buildAppStateEvent(content: AppState) = TimelineEvent(
        category = TimelineCategory.LIFECYCLE,
        title = "App ${content.state}",
        thread = "main",
        order = orderIdManager.getNewOrderId(),
        date = KMPTools.getInstantDate(),
        content = content
    )

    /**
     * Crash events always carry the title "Crash", whatever the content. activeScreen stays null
     * unless the caller supplies a snapshot.
     */
    fun buildError(
        threadName: String,
        content: String,
        activeScreen: ActiveScreenSnapshot? = null
    ): TimelineEvent {
        // Truncation happens before the event is built, so the Crash never holds more than the
        // limit plus the marker.
        val truncatedContent = truncateContent(content)
        return TimelineEvent(
            category = TimelineCategory.ERROR,
            title = "Crash",
            thread = threadName,
            order = orderIdManager.getNewOrderId(),
            date = KMPTools.getInstantDate(),
            content = Crash(stackTrace = truncatedContent, activeScreen = activeScreen)
        )
    }

    // Cuts overlong content at the last line break at or before the limit
    private fun truncateContent(content: String): String {
        // A string of exactly 16000 characters is returned unchanged; only longer strings are cut.
        return if (content.length > MAX_CONTENT_SIZE) {
            // With a start index, lastIndexOf searches backward from index 16000, so a newline
            // exactly at the limit still counts, and -1 means none was found.
            val lastNewline = content.lastIndexOf('\n', MAX_CONTENT_SIZE)
            // A newline at index 0 would leave only the marker, so it falls back to a hard cut at
            // the limit, the same as when no newline exists.
            val cutAt = if (lastNewline > 0) lastNewline else MAX_CONTENT_SIZE
            // A 20000-character trace whose last newline at or before 16000 sits at 15990 keeps
            // characters 0 to 15989, drops that newline, and then appends the marker.
            content.substring(0, cutAt) + "\n... (truncated)"
        } else {
            // Content within the limit is returned as the same string, with no marker added.
            content
        }
    }
}
