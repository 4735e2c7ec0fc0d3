package io.ellarix.sdk.android.analytics

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.event.EventAction
import io.ellarix.sdk.core.EllarixService

/**
 * Forwards activity lifecycle callbacks as events and drives lifecycleTracker: start and stop mark
 * visibility, resume and pause mark interactivity.
 */
@EllarixInternalApi
internal class ActivityAnalytics(
    private val useFragmentAnalytics: Boolean,
    private val service: EllarixService
) : Application.ActivityLifecycleCallbacks {

    /**
     * Holds one FragmentAnalytics per activity instance. It is keyed by identity hash rather than
     * class name, so two live instances of one class keep separate callbacks. Entries are dropped
     * on destroy.
     */
    private val fragmentAnalyticsMap = hashMapOf<String, FragmentAnalytics>()

    private fun Activity.getActivityName(): String {
        return this::class.java.name
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val activityName = activity.getActivityName()
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_CREATED, activityName, "ANDROID_ACTIVITY")

        if (useFragmentAnalytics) {
            val fragmentAnalytics = FragmentAnalytics(service)
            // An entry is stored even for non-AppCompat activities, which get no registration.
            // Passing false limits tracking to top-level fragments, not child fragment managers.
            fragmentAnalyticsMap[System.identityHashCode(activity).toString()] = fragmentAnalytics

            (activity as? AppCompatActivity)?.supportFragmentManager
                ?.registerFragmentLifecycleCallbacks(fragmentAnalytics, false)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        service.lifecycleTracker.onUIBecameVisible()
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_STARTED, activity.getActivityName(), "ANDROID_ACTIVITY")
    }

    override fun onActivityResumed(activity: Activity) {
        service.lifecycleTracker.onUIBecameInteractive()
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_RESUMED, activity.getActivityName(), "ANDROID_ACTIVITY")
    }

    override fun onActivityPaused(activity: Activity) {
        // A pause into Picture-in-Picture mode (Android 7+) is not reported as lost interactivity.
        val isPiP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode
        if (!isPiP) {
            service.lifecycleTracker.onUILostInteractivity()
        }
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_PAUSED, activity.getActivityName(), "ANDROID_ACTIVITY")
    }

    override fun onActivityStopped(activity: Activity) {
        service.lifecycleTracker.onUIBecameInvisible()
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_STOPPED, activity.getActivityName(), "ANDROID_ACTIVITY")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        service.sendAndroidEvent(
            EventAction.ANDROID_ACTIVITY_SAVE_INSTANCE,
            activity.getActivityName(),
            "ANDROID_ACTIVITY"
        )
    }

    override fun onActivityDestroyed(activity: Activity) {
        val activityName = activity.getActivityName()
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_DESTROYED, activityName, "ANDROID_ACTIVITY")

        if (useFragmentAnalytics) {
            // Unregisters the same instance registered at creation. Removing the entry keeps the
            // map from retaining destroyed activities' callbacks.
            fragmentAnalyticsMap.remove(System.identityHashCode(activity).toString())?.let { fragmentAnalytics ->
                (activity as? AppCompatActivity)?.supportFragmentManager
                    ?.unregisterFragmentLifecycleCallbacks(fragmentAnalytics)
            }
        }
    }
}
