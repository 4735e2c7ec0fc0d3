package io.ellarix.sdk.storage

import com.russhwolf.settings.Settings

/**
 * Android actual of the multiplatform expect, so common code can call it on every platform.
 */
fun Settings.synchronize() {
    //no op on Android
}
