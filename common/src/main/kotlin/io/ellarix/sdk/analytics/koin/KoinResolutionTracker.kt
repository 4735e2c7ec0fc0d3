/*
 * Turns a stream of parsed Koin events into timeline events. StartGet, Create and EndGet events
 * are kept per thread on a stack of frames and folded into a nested KoinResolution tree, which is
 * emitted only when the outermost frame on that thread closes. Consecutive Index events are
 * gathered into one buffered Index event, and the other lifecycle and log events each become a
 * single timeline event at once. Each stack push or pop calls publishSnapshot, which stores an
 * immutable count of pending frames and the oldest start mark in an atomic reference, so
 * currentPingPayload can read it from another thread without touching the stacks. onEvent is the
 * entry point, and flush closes whatever frames remain at shutdown.
 */
package io.ellarix.sdk.analytics.koin

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.event.EventLevel
import io.ellarix.data.ping.PingPayload
import io.ellarix.data.ping.UnresolvedResolution
import io.ellarix.data.timeline.AbstractEventContent
import io.ellarix.data.timeline.Component
import io.ellarix.data.timeline.FactoryKind
import io.ellarix.data.timeline.KoinIndex
import io.ellarix.data.timeline.KoinModulesLoad
import io.ellarix.data.timeline.KoinPostStart
import io.ellarix.data.timeline.KoinResolution
import io.ellarix.data.timeline.KoinResolutionActionType
import io.ellarix.data.timeline.KoinScope
import io.ellarix.data.timeline.KoinScopeActionType
import io.ellarix.data.timeline.KoinStart
import io.ellarix.data.timeline.Log
import io.ellarix.data.timeline.ResolutionError
import io.ellarix.data.timeline.TimelineCategory
import io.ellarix.data.timeline.TimelineEvent
import io.ellarix.sdk.core.OrderIdManager
import io.ellarix.sdk.multiplatform.KMPTools
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource

/**
 * Accumulates [ParsedKoinEvent]s into structured [TimelineEvent]s.
 *
 * Not thread-safe for event delivery.
 * [currentPingPayload] and [recordDroppedKoinMessage] are safe to call from any thread.
 */
@EllarixInternalApi
internal class KoinResolutionTracker(
    private val orderIdManager: OrderIdManager,
    private val timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic
) {

    private companion object{
        /**
         * Frames older than this (300,000 ms) are left out of the pending count and the ping, but
         * they stay on their stack until an EndGet or flush removes them.
         */
        const val PHANTOM_EVICTION_TIMEOUT_MS = 5 * 60 * 1000L   // 5 minutes
    }

    /**
     * One open resolution on a thread's stack. children collects finished child resolutions in the
     * order they close. isCreation, factoryKind and scopeName are filled in later by a Create
     * event aimed at the top frame, so the frame changes until it is popped and turned into a
     * KoinResolution.
     */
    internal data class ResolutionFrame(
        val component: Component,
        val date: String,
        val order: Long,
        val threadName: String,
        val startedAt: ComparableTimeMark,
        val children: MutableList<KoinResolution> = ArrayList(),
        var isCreation: Boolean = false,
        var factoryKind: FactoryKind? = null,
        var scopeName: String? = null,
        var scopeId: String? = null
    )

    /**
     * Keyed by thread name. Each list is a stack whose last element is the innermost open
     * resolution. It is touched only from the event-delivery path.
     */
    private val threadStacks = HashMap<String, MutableList<ResolutionFrame>>()
    /**
     * Holds "factoryKind:componentName" entries from a run of Index events until a non-Index event
     * or flush emits them as one event. The next two fields hold the date and order of the first
     * entry in the run.
     */
    private val indexBuffer = ArrayList<String>()
    private var indexBufferDate: String? = null
    private var indexBufferOrder: Long? = null

    /**
     * Immutable, so a reader thread gets count and oldestMark together from one atomic get.
     */
    private class PendingSnapshot(
        val count: Int,
        val oldestMark: ComparableTimeMark
    )

    private val snapshotRef = AtomicReference<PendingSnapshot?>(null)
    /**
     * Counts messages reported as dropped since the last session reset. It is read only when
     * building the ping.
     */
    private val droppedMessagesCounter = AtomicLong(0)

    /**
     * Removes and returns the top of a stack. It throws on an empty list, so callers check isEmpty
     * first.
     */
    private fun <T> MutableList<T>.popLast(): T = removeAt(lastIndex)

    /**
     * Walks all thread stacks and recomputes the snapshot from live state.
     */
    private fun publishSnapshot() {
        /**
         * Counts only frames that started within the timeout. For example, three open frames
         * started 10 s, 2 min and 6 min ago give a count of 2, with the 2-minute mark as the
         * oldest.
         */
        var count = 0
        var oldestMark: ComparableTimeMark? = null

        for (stack in threadStacks.values) {
            for (frame in stack) {
                val mark = frame.startedAt
                if (mark.elapsedNow().inWholeMilliseconds <= PHANTOM_EVICTION_TIMEOUT_MS) {
                    count++
                    if (oldestMark == null || mark < oldestMark) oldestMark = mark
                }
                // Expired frames are excluded from the snapshot but not evicted.
            }
        }

        /**
         * When no frame qualifies, oldestMark stays null and the reference is set to null, so the
         * ping reports no unresolved resolutions.
         */
        snapshotRef.set(
            oldestMark?.let { PendingSnapshot(count, it) }
        )
    }

    /** Safe to call from any thread. */
    fun recordDroppedKoinMessage() {
        droppedMessagesCounter.incrementAndGet()
    }

    /** Resets per-session state. */
    fun resetCountersForNewSession() {
        // Only the counter and the published snapshot are reset. Open thread stacks and the index
        // buffer are kept, so the next publishSnapshot can restore a non-null snapshot.
        droppedMessagesCounter.set(0)
        snapshotRef.set(null)
    }

    /** Safe to call from any thread. */
    fun currentPingPayload(): PingPayload? {
        val snapshot = snapshotRef.get()
        val dropsThisSession = droppedMessagesCounter.get()

        // The snapshot can age past the timeout after it was published, so the oldest mark is
        // checked again here. If the oldest frame has passed the timeout, the whole snapshot is
        // dropped, even when younger frames were counted in it.
        val activeSnapshot = if (snapshot != null) {
            if (snapshot.oldestMark.elapsedNow().inWholeMilliseconds <= PHANTOM_EVICTION_TIMEOUT_MS) snapshot else null
        } else null

        // Returns null when there is neither a live snapshot nor any drop, so nothing is reported
        // in that case.
        if (activeSnapshot == null && dropsThisSession == 0L) return null

        return PingPayload(
            unresolvedResolution = activeSnapshot?.let {
                // oldestPendingMs is measured again at call time, so it keeps growing between
                // publishes.
                UnresolvedResolution(
                    pendingResolutions = it.count,
                    oldestPendingMs = it.oldestMark.elapsedNow().inWholeMilliseconds
                )
            },
            droppedMessages = when {
                // Zero drops become null rather than 0. A count above Int.MAX_VALUE is clamped to
                // that value before the conversion to Int.
                dropsThisSession > 0 -> dropsThisSession
                else -> null
            }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
        )
    }

    /**
     * Feed a new parsed event. Returns any timeline events ready to emit
     * (simple events: index, log, lifecycle; or complete resolution trees when outermost frame closes).
     */
    fun onEvent(
        event: ParsedKoinEvent,
        threadName: String,
        date: String,
        order: Long = orderIdManager.getNewOrderId()
    ): List<TimelineEvent> {
        // Events are appended in emit order, so a flushed index event always comes before the
        // event that triggered the flush.
        val emitted = ArrayList<TimelineEvent>()

        // Any event other than Index or Ignore ends the current run of Index entries. An Ignore
        // between two Index events therefore does not split them into two index events.
        if (event !is ParsedKoinEvent.Index && event !is ParsedKoinEvent.Ignore) {
            flushIndexBuffer(emitted)
        }

        // StartGet, Create and EndGet only change stacks, and of these just EndGet can emit (a
        // completed tree). Every other handled kind except Param and Ignore emits exactly one
        // event.
        when (event) {
            is ParsedKoinEvent.StartGet -> onStartGet(event, threadName, date, order)
            is ParsedKoinEvent.Create -> onCreate(event, threadName)
            is ParsedKoinEvent.EndGet -> onEndGet(event, threadName, emitted)
            is ParsedKoinEvent.Index -> onIndex(event, date, order)
            is ParsedKoinEvent.Init -> onInit(event, threadName, date, order, emitted)
            is ParsedKoinEvent.KoinStarted -> onKoinStarted(event, threadName, date, order, emitted)
            is ParsedKoinEvent.ModulesLoad -> onModulesLoad(event, threadName, date, order, emitted)
            is ParsedKoinEvent.EagerCreate -> onEagerCreate(event, threadName, date, order, emitted)
            is ParsedKoinEvent.ScopeCreate -> onScopeCreate(event, threadName, date, order, emitted)
            is ParsedKoinEvent.ScopeDrop -> onScopeDrop(event, threadName, date, order, emitted)
            is ParsedKoinEvent.KoinLog -> onKoinLog(event, threadName, date, order, emitted)
            is ParsedKoinEvent.Param -> { /* no state change */ }
            is ParsedKoinEvent.Ignore -> { /* no-op */ }
        }

        return emitted
    }

    /**
     * Flushes all open thread stacks on shutdown.
     */
    fun flush(): List<TimelineEvent> {
        // Each unclosed frame is popped innermost first and closed with time 0 and a "Flushed on
        // shutdown" error. It is attached to the frame below, and the bottom frame is emitted as a
        // root event, so hasError ends up true on every ancestor.
        val emitted = ArrayList<TimelineEvent>()
        flushIndexBuffer(emitted)

        for ((_, stack) in threadStacks) {
            while (stack.isNotEmpty()) {
                val frame = stack.popLast()
                val resolution = buildKoinResolution(
                    frame = frame,
                    timeInMs = 0.0,
                    error = ResolutionError.noResolutionClosing("Flushed on shutdown"),
                )
                if (stack.isEmpty()) {
                    emitted.add(buildResolutionTimelineEvent(resolution, frame))
                } else {
                    stack.last().children.add(resolution)
                }
            }
        }
        // Clearing the map and then republishing leaves a null snapshot, since no frames remain.
        threadStacks.clear()
        publishSnapshot()

        return emitted
    }

    // --- Private handlers ---

    private fun onStartGet(
        event: ParsedKoinEvent.StartGet,
        threadName: String,
        date: String,
        order: Long
    ) {
        // The duplicate check compares whole Component values. A StartGet for the component
        // already at the top of the stack is ignored, so a re-entry on the same component does not
        // push a second frame.
        val component = Component.fromTypes(event.componentName)
        val stack = getStack(threadName)

        if (stack.isNotEmpty() && stack.last().component == component) return

        stack.add(
            ResolutionFrame(
                component = component,
                date = date,
                order = order,
                threadName = threadName,
                startedAt = timeSource.markNow(),
                scopeId = event.scopeId
            )
        )
        publishSnapshot()
    }

    private fun onCreate(event: ParsedKoinEvent.Create, threadName: String) {
        val stack = getStack(threadName)
        // A Create with no open frame on this thread is dropped. Otherwise it marks the innermost
        // frame as a creation. No snapshot is published because the frame count is unchanged.
        if (stack.isEmpty()) return

        val topFrame = stack.last()
        topFrame.isCreation = true
        topFrame.factoryKind = event.factoryKind
        topFrame.scopeName = event.scopeName

    }

    private fun onEndGet(
        event: ParsedKoinEvent.EndGet,
        threadName: String,
        emitted: MutableList<TimelineEvent>
    ) {
        val stack = getStack(threadName)
        if (stack.isEmpty()) return
        val endComponent = Component.fromTypes(event.componentName)

        // Matching is by component name, searching from the top down, so the innermost frame with
        // that name is the one that closes. An EndGet with no matching frame is ignored and leaves
        // the stack as it is.
        val matchIndex = stack.indexOfLast { it.component.name == endComponent.name }
        if (matchIndex < 0) return

        val orphans = ArrayList<KoinResolution>()
        // Frames above the match never got their own EndGet, so they become NOT_FOUND resolutions
        // with time 0. For example, with stack [A, B, C] and an EndGet for A, C is popped and then
        // B, giving the orphan list [C, B].
        while (stack.size > matchIndex + 1) {
            val orphanFrame = stack.popLast()
            orphans.add(buildOrphanResolution(orphanFrame))
        }

        val targetFrame = stack[matchIndex]
        // Reversing gives [B, C] in stack order. Inserting at index 0 places them before the
        // children that had already closed under A, so each orphan becomes a direct child of A
        // rather than of the frame below it.
        targetFrame.children.addAll(0, orphans.reversed())

        val frame = stack.popLast()
        val resolution = buildKoinResolution(frame = frame, timeInMs = event.timeInMs)

        // When the closed frame was the root, the thread's empty stack is removed from the map and
        // the whole tree is emitted. Otherwise the resolution becomes the newest child of the
        // frame below.
        if (stack.isEmpty()) {
            threadStacks.remove(threadName)
            emitted.add(buildResolutionTimelineEvent(resolution, frame))
        } else {
            stack.last().children.add(resolution)
        }
        publishSnapshot()
    }

    private fun onIndex(event: ParsedKoinEvent.Index, date: String, order: Long) {
        // The first Index of a run fixes the date and order of the combined event, and later
        // entries only append.
        if (indexBuffer.isEmpty()) {
            indexBufferDate = date
            indexBufferOrder = order
        }
        indexBuffer.add("${event.factoryKind}:${event.componentName}")
    }

    private fun onInit(
        event: ParsedKoinEvent.Init,
        threadName: String,
        date: String,
        order: Long,
        emitted: MutableList<TimelineEvent>
    ) {
        // Init and the other lifecycle handlers below emit one event at once and do not touch the
        // stacks or the snapshot.
        emitted.add(buildSimpleTimelineEvent(
            threadName = threadName, date = date, order = order,
            category = TimelineCategory.KOIN,
            title = event.declaration,
            content = Log(level = EventLevel.DEBUG, message = event.declaration)
        ))
    }

    private fun onKoinStarted(
        event: ParsedKoinEvent.KoinStarted,
        threadName: String,
        date: String,
        order: Long,
        emitted: MutableList<TimelineEvent>
    ) {
        emitted.add(buildSimpleTimelineEvent(
            threadName = threadName, date = date, order = order,
            category = TimelineCategory.KOIN,
            title = "Koin started",
            content = KoinStart(timeInMs = event.timeInMs)
        ))
    }

    private fun onModulesLoad(
        event: ParsedKoinEvent.ModulesLoad,
        threadName: String,
        date: String,
        order: Long,
        emitted: MutableList<TimelineEvent>
    ) {
        emitted.add(buildSimpleTimelineEvent(
            threadName = threadName, date = date, order = order,
            category = TimelineCategory.KOIN,
            title = "Modules loaded",
            content = KoinModulesLoad(timeInMs = event.timeInMs)
        ))
    }

    private fun onEagerCreate(
        event: ParsedKoinEvent.EagerCreate,
        threadName: String,
        date: String,
        order: Long,
        emitted: MutableList<TimelineEvent>
    ) {
        emitted.add(buildSimpleTimelineEvent(
            threadName = threadName, date = date, order = order,
            category = TimelineCategory.KOIN,
            title = "Eager instances",
            content = KoinPostStart(timeInMs = event.timeInMs)
        ))
    }

    private fun onScopeCreate(
        event: ParsedKoinEvent.ScopeCreate,
        threadName: String,
        date: String,
        order: Long,
        emitted: MutableList<TimelineEvent>
    ) {
        emitted.add(buildSimpleTimelineEvent(
            threadName = threadName, date = date, order = order,
            category = TimelineCategory.KOIN,
            title = "Scope create: ${event.scopeId}",
            content = KoinScope(name = event.scopeId, scopeActionType = KoinScopeActionType.CREATE)
        ))
    }

    private fun onScopeDrop(
        event: ParsedKoinEvent.ScopeDrop,
        threadName: String,
        date: String,
        order: Long,
        emitted: MutableList<TimelineEvent>
    ) {
        emitted.add(buildSimpleTimelineEvent(
            threadName = threadName, date = date, order = order,
            category = TimelineCategory.KOIN,
            title = "Scope drop: ${event.scopeId}",
            content = KoinScope(name = event.scopeId, scopeActionType = KoinScopeActionType.DROP)
        ))
    }

    private fun onKoinLog(
        event: ParsedKoinEvent.KoinLog,
        threadName: String,
        date: String,
        order: Long,
        emitted: MutableList<TimelineEvent>
    ) {
        emitted.add(buildSimpleTimelineEvent(
            threadName = threadName, date = date, order = order,
            category = TimelineCategory.KOIN,
            title = event.content,
            content = Log(message = event.content)
        ))
    }

    // --- Helpers ---

    private fun getStack(threadName: String): MutableList<ResolutionFrame> {
        return threadStacks.getOrPut(threadName) { ArrayList() }
    }

    private fun flushIndexBuffer(emitted: MutableList<TimelineEvent>) {
        if (indexBuffer.isEmpty()) return
        val indexEntries = indexBuffer.toList()
        // The fallbacks matter only if the buffer has entries while the date or order is null,
        // which onIndex does not leave behind.
        val date = indexBufferDate ?: KMPTools.getInstantDate()
        val order = indexBufferOrder ?: orderIdManager.getNewOrderId()
        indexBuffer.clear()
        indexBufferDate = null
        indexBufferOrder = null

        // The thread name is empty because onIndex does not keep the thread of its entries.
        emitted.add(buildSimpleTimelineEvent(
            threadName = "", date = date, order = order,
            category = TimelineCategory.KOIN,
            title = "Index",
            content = KoinIndex(indexList = indexEntries)
        ))
    }

    /**
     * Complexity, instance counts and hasError still include the orphan's own children. Its own
     * error stays null, so it is marked only by the NOT_FOUND type.
     */
    private fun buildOrphanResolution(frame: ResolutionFrame) = KoinResolution(
        component = frame.component,
        resolutionType = KoinResolutionActionType.NOT_FOUND,

        complexity = computeComplexity(frame.children),
        newInstances = computeNewInstances(frame.isCreation, frame.children),
        unstableInstances = computeUnstableInstances(frame.factoryKind, frame.children),

        childComponents = frame.children.toList(),
        order = frame.order,
        factoryKind = frame.factoryKind,
        scopeName = frame.scopeName,
        scopeId = frame.scopeId,

        hasError = frame.children.any{ it.hasError == true },
        timeInMs = 0.0,
    )

    /**
     * resolutionType is CREATE only when a Create event marked the frame, and GET otherwise.
     * hasError is true if this frame has an error or any direct child has hasError; since children
     * are built the same way, an error anywhere below sets it on every ancestor.
     */
    private fun buildKoinResolution(
        frame: ResolutionFrame,
        timeInMs: Double,
        error: ResolutionError? = null
    ) = KoinResolution(
        component = frame.component,
        resolutionType = if (frame.isCreation) KoinResolutionActionType.CREATE else KoinResolutionActionType.GET,

        complexity = computeComplexity(frame.children),
        newInstances = computeNewInstances(frame.isCreation, frame.children),
        unstableInstances = computeUnstableInstances(frame.factoryKind, frame.children),

        childComponents = frame.children.toList(),
        order = frame.order,
        factoryKind = frame.factoryKind,
        error = error,
        scopeName = frame.scopeName,
        scopeId = frame.scopeId,

        hasError = error != null || frame.children.any{ it.hasError == true },
        timeInMs = timeInMs,
    )

    private fun buildResolutionTimelineEvent(
        resolution: KoinResolution,
        frame: ResolutionFrame
    ): TimelineEvent {
        // The title uses the aggregated subtree totals, for example "A - 3 dependencies - 1 new
        // instances created".
        val title = "${frame.component.name} - ${resolution.complexity} dependencies - ${resolution.newInstances} new instances created"
        return TimelineEvent(
            order = frame.order,
            date = frame.date,
            thread = frame.threadName,
            category = TimelineCategory.KOIN,
            title = title,
            content = resolution
        )
    }

    private fun buildSimpleTimelineEvent(
        threadName: String,
        date: String,
        order: Long,
        category: TimelineCategory,
        title: String,
        content: AbstractEventContent
    ) = TimelineEvent(
        order = order,
        date = date,
        thread = threadName,
        category = category,
        title = title,
        content = content
    )

    /**
     * Counts the node itself plus all its descendants. A with children B (no children) and C (one
     * child) gives 1 + 1 + 2 = 4.
     */
    private fun computeComplexity(children: List<KoinResolution>) =
        1 + children.sumOf { it.complexity }

    private fun computeNewInstances(
        isCreation: Boolean,
        children: List<KoinResolution>
    ): Int {
        // Summed over the subtree, this counts the frames that a Create event marked.
        val selfCreated = if (isCreation) 1 else 0
        return selfCreated + children.sumOf { it.newInstances }
    }

    private fun computeUnstableInstances(
        factoryKind: FactoryKind?,
        children: List<KoinResolution>
    ): Int {
        // Factory and Scoped count as 1, while Singleton and an unset kind (no Create seen) count
        // as 0. The total is summed over the subtree the same way as the other counts.
        val selfUnstable = when (factoryKind) {
            FactoryKind.Factory, FactoryKind.Scoped -> 1
            FactoryKind.Singleton, null -> 0
        }
        return selfUnstable + children.sumOf { it.unstableInstances }
    }
}
