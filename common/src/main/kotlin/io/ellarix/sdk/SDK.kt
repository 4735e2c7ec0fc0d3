/*
 * Exposes the SDK version string as a compile-time constant.
 */
package io.ellarix.sdk

object SDK {
    const val version = "2.3.5"
}
