/*
 * Turns each activity lifecycle callback into a screen lifecycle event sent through the service,
 * and on start, resume, pause and stop also tells the service's lifecycle tracker about visibility
 * and interactivity changes. Each activity instance is keyed by its identity hash code as a
 * string. That key maps to a visit id, created on the instance's first event and dropped after its
 * destroyed event, so all events of one instance share it. With fragment analytics enabled, each
 * activity gets its own FragmentAnalytics, registered with an AppCompatActivity's fragment manager
 * on create and unregistered on destroy.
 */
package io.ellarix.sdk.android.analytics

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.core.EllarixService

@EllarixInternalApi
internal class ActivityAnalytics(
    private val useFragmentAnalytics: Boolean,
    private val service: EllarixService
) : Application.ActivityLifecycleCallbacks {

    /**
     * Keeps each activity's FragmentAnalytics so the same callback object can be unregistered on
     * destroy; entries are added only when useFragmentAnalytics is true.
     */
    private val fragmentAnalyticsMap = hashMapOf<String, FragmentAnalytics>()

    /** One visit per activity instance, keyed like [fragmentAnalyticsMap] and dropped on destroy. */
    private val visitIds = hashMapOf<String, VisitId>()

    private fun Activity.getActivityName(): String {
        return this::class.java.name
    }

    /**
     * Sends an activity screen lifecycle event; the egress turns it into the legacy
     * ANDROID_ACTIVITY event.
     */
    private fun Activity.sendActivityEvent(state: ScreenLifecycleState) {
        // getOrPut creates the visit id on whichever event first reaches this instance, normally
        // CREATED, and reuses it afterwards.
        val visitId = visitIds.getOrPut(System.identityHashCode(this).toString()) { service.newVisitId() }
        service.sendScreenLifecycleEvent(
            ScreenLifecycle(
                name = getActivityName(),
                state = state,
                screenType = ScreenType.ACTIVITY,
                visitId = visitId,
                lifecycleSource = ScreenLifecycleSource.NATIVE,
            )
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activity.sendActivityEvent(ScreenLifecycleState.CREATED)

        if (useFragmentAnalytics) {
            val fragmentAnalytics = FragmentAnalytics(service)
            // Stored even for activities that are not AppCompatActivity, whose fragment callbacks
            // never get registered; destroy still removes the entry.
            fragmentAnalyticsMap[System.identityHashCode(activity).toString()] = fragmentAnalytics

            (activity as? AppCompatActivity)?.supportFragmentManager
                ?.registerFragmentLifecycleCallbacks(fragmentAnalytics, false)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        service.lifecycleTracker.onUIBecameVisible()
        activity.sendActivityEvent(ScreenLifecycleState.STARTED)
    }

    override fun onActivityResumed(activity: Activity) {
        service.lifecycleTracker.onUIBecameInteractive()
        activity.sendActivityEvent(ScreenLifecycleState.RESUMED)
    }

    override fun onActivityPaused(activity: Activity) {
        // A pause into Picture-in-Picture mode (Android 7+) is not reported as lost interactivity.
        val isPiP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode
        if (!isPiP) {
            service.lifecycleTracker.onUILostInteractivity()
        }
        activity.sendActivityEvent(ScreenLifecycleState.PAUSED)
    }

    override fun onActivityStopped(activity: Activity) {
        service.lifecycleTracker.onUIBecameInvisible()
        activity.sendActivityEvent(ScreenLifecycleState.STOPPED)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        activity.sendActivityEvent(ScreenLifecycleState.SAVE_INSTANCE)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activity.sendActivityEvent(ScreenLifecycleState.DESTROYED)
        // Removed only after the DESTROYED event is sent, so that event still carries the
        // instance's visit id.
        visitIds.remove(System.identityHashCode(activity).toString())

        if (useFragmentAnalytics) {
            fragmentAnalyticsMap.remove(System.identityHashCode(activity).toString())?.let { fragmentAnalytics ->
                (activity as? AppCompatActivity)?.supportFragmentManager
                    ?.unregisterFragmentLifecycleCallbacks(fragmentAnalytics)
            }
        }
    }
}
