package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.AppState
import io.ellarix.data.timeline.AppStateDetails
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

/**
 * Platform-agnostic app lifecycle state tracker with thread safety.
 *
 * Manages UI state transitions (VISIBLE -> INTERACTIVE) using a reentrant lock
 * to ensure thread safety across different platforms.
 */
@EllarixInternalApi
internal class AppLifecycleTracker {
    private val lock = ReentrantLock()
    private var currentState: AppState.Value? = null
    /**
     * Counts stay null until the first matching UI event, so event details can be left out
     * entirely.
     */
    private var _visibleCount: Int? = null
    private var _interactiveCount: Int? = null

    val visibleCount: Int? get() = lock.withLock { _visibleCount }
    val interactiveCount: Int? get() = lock.withLock { _interactiveCount }

    /**
     * Atomically read currentState, detect change, update state, and return AppState.
     * Returns null if state hasn't changed (no event should be emitted).
     */
    fun tryTransition(toState: AppState.Value, source: String? = null): AppState? = lock.withLock {
        val from = currentState

        // Don't fire event if state hasn't actually changed
        if (from == toState) return null

        currentState = toState
        // Counts are read under the same lock as the state change, so the event reflects one
        // consistent moment.
        val visibleSnap = _visibleCount
        val interactiveSnap = _interactiveCount

        AppState(
            state = toState,
            previousState = from,
            details = if (source != null || visibleSnap != null || interactiveSnap != null)
                AppStateDetails(source, visibleSnap, interactiveSnap) else null,
        )
    }

    fun hasState(): Boolean = lock.withLock { currentState != null }
    fun onUIBecameVisible(){ lock.withLock { _visibleCount = (_visibleCount ?: 0) + 1 } }
    fun onUIBecameInteractive() {lock.withLock { _interactiveCount = (_interactiveCount ?: 0) + 1 }  }
    /**
     * Decrements stop at zero, and a null count stays null, so an unmatched call never creates a
     * count.
     */
    fun onUILostInteractivity() { lock.withLock { _interactiveCount =  _interactiveCount?.let{max(0, it - 1)} } }
    fun onUIBecameInvisible()  { lock.withLock { _visibleCount =  _visibleCount?.let{max(0, it - 1)} } }
}
