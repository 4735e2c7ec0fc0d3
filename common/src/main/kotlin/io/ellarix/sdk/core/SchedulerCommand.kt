/*
 * Defines the closed set of commands a scheduler accepts: bare signals as singletons, plus
 * commands carrying an interval, an optional callback, an event, or a CompletableDeferred that is
 * completed with a result.
 */
package io.ellarix.sdk.core

import io.ellarix.data.timeline.TimelineEvent

sealed interface SchedulerCommand {
    data class Start(val refreshInterval: Long) : SchedulerCommand
    data class FlushAndPause(val onComplete: (() -> Unit)? = null) : SchedulerCommand
    data object Resume : SchedulerCommand
    data object Tick : SchedulerCommand
    data object WipeAndReset : SchedulerCommand
    data object QuiesceForCrash : SchedulerCommand
    class InjectEvent(val event: TimelineEvent) : SchedulerCommand
    /**
     * The deferred yields an HttpStatus paired with a nullable Int.
     */
    class FlushWithResult(
        val result: kotlinx.coroutines.CompletableDeferred<Pair<io.ellarix.sdk.http.HttpStatus, Int?>>
    ) : SchedulerCommand
    class AwaitIdle(val result: kotlinx.coroutines.CompletableDeferred<Unit>) : SchedulerCommand
}
