/*
 * Lists where a startup was launched from, for the startup event's launchSource field.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EllarixInternalApi
enum class StartupLaunchSource {
    /**
     * JSON uses these lowercase serial names, such as "launcher", instead of the constant names.
     */
    @SerialName("launcher") LAUNCHER,
    @SerialName("deeplink") DEEPLINK,
    @SerialName("notification") NOTIFICATION,
    @SerialName("unknown") UNKNOWN
}
