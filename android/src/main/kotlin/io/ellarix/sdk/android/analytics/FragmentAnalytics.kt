/*
 * Turns each fragment lifecycle callback of one fragment manager into a fragment screen lifecycle
 * event sent through the service. Every callback goes through sendFragmentEvent, which looks up or
 * creates the visit id for that fragment instance in visitIds. All events of one attach-to-detach
 * run share that id. The detach callback sends its event and then drops the entry, so the map
 * holds only fragments that are still attached. A later attach of the same object therefore gets a
 * fresh visit.
 */
package io.ellarix.sdk.android.analytics

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.core.EllarixService

/**
 * Forwards the fragment lifecycle callbacks of one activity's fragment manager as events, the same
 * way [ActivityAnalytics] does for activities.
 */
@EllarixInternalApi
internal class FragmentAnalytics(
    private val service: EllarixService
) : FragmentManager.FragmentLifecycleCallbacks() {

    /** One visit per fragment instance, dropped on detach. */
    private val visitIds = hashMapOf<String, VisitId>()

    /**
     * Sends a fragment screen lifecycle event; the egress turns it into the legacy
     * ANDROID_FRAGMENT event.
     */
    private fun Fragment.sendFragmentEvent(state: ScreenLifecycleState) {
        // The key is the fragment's identity hash, not its class or tag, so two live instances of
        // the same fragment class get separate visits. The first callback for an instance creates
        // the id, and each later one reuses it until detach.
        val visitId = visitIds.getOrPut(System.identityHashCode(this).toString()) { service.newVisitId() }
        // The name is the runtime class name, so a subclass reports its own name, for example the
        // test's ScreenFragment rather than Fragment.
        service.sendScreenLifecycleEvent(
            ScreenLifecycle(
                name = this::class.java.name,
                state = state,
                screenType = ScreenType.FRAGMENT,
                visitId = visitId,
                lifecycleSource = ScreenLifecycleSource.NATIVE,
            )
        )
    }

    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
        f.sendFragmentEvent(ScreenLifecycleState.ATTACHED)
    }

    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        f.sendFragmentEvent(ScreenLifecycleState.CREATED)
    }

    /**
     * This fires only for fragments that create a view. A fragment added without a view skips this
     * state, as the expected list in AndroidLifecycleTest shows.
     */
    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
        f.sendFragmentEvent(ScreenLifecycleState.VIEW_CREATED)
    }

    override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
        f.sendFragmentEvent(ScreenLifecycleState.STARTED)
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        f.sendFragmentEvent(ScreenLifecycleState.RESUMED)
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        f.sendFragmentEvent(ScreenLifecycleState.PAUSED)
    }

    override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
        f.sendFragmentEvent(ScreenLifecycleState.STOPPED)
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        f.sendFragmentEvent(ScreenLifecycleState.DESTROYED)
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        // The detached event is sent before the entry is removed, so it still carries the same
        // visit id as the earlier states.
        f.sendFragmentEvent(ScreenLifecycleState.DETACHED)
        visitIds.remove(System.identityHashCode(f).toString())
    }
}
