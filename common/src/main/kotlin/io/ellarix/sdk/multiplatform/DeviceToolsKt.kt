@file:JvmName("DeviceToolsKt")

package io.ellarix.sdk.multiplatform

/**
 * Default version number for sessions
 */
const val DEFAULT_VERSION = 1L
