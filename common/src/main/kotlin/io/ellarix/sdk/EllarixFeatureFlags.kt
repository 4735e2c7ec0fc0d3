/*
 * Compile-time constant flags, inlined at use sites: optional UI telemetry off, lifecycle flag on.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
object EllarixFeatureFlags {

    const val SEND_OPTIONAL_UI_TELEMETRY_EVENTS: Boolean = false


    const val NATIVE_ANDROID_LIFECYCLE_AS_LEGACY: Boolean = true
}
