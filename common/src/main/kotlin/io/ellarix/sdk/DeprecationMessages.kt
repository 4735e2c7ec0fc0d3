/*
 * Holds deprecation text as const val strings, so they can be passed directly as annotation
 * arguments.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi

/**
 * Shared user-facing deprecation messages for the public Ellarix SDK API.
 */
@EllarixInternalApi
object DeprecationMessages {
    /**
     * General wording, which also points KMP Android application modules to the androidMain
     * overload.
     */
    const val MANUAL_SETUP =
        "Use the Ellarix Gradle plugin's generated monitoring() instead: monitoring {} inside startKoin {} for Koin apps, or monitoring(version) for non-Koin apps. KMP Android application modules also get monitoring(application) from androidMain."
    /**
     * Android wording, which names the application-taking overload for non-Koin apps.
     */
    const val MANUAL_SETUP_ANDROID =
        "Use the Ellarix Gradle plugin's generated monitoring() instead: monitoring {} inside startKoin {} for Koin apps, or monitoring(application) for Android non-Koin apps. KMP Android application modules get that overload from androidMain."
    const val KOIN_DSL =
        "Use the Ellarix Gradle plugin's generated monitoring {} (inside startKoin {}) instead."
}
