package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi

/**
 * Does nothing on this platform.
 */
@EllarixInternalApi
fun purgeNativeCrashFiles() {}
