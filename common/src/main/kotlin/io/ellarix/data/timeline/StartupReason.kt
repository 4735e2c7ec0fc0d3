/*
 * Lists the reasons an app startup can be put down to. kotlinx.serialization writes each one as
 * its lowercase SerialName string, so renaming a constant is harmless, but changing a SerialName
 * stops stored values from decoding.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@EllarixInternalApi
@Serializable
enum class StartupReason {
    @SerialName("launcher") LAUNCHER,
    @SerialName("push") PUSH,
    @SerialName("job") JOB,
    @SerialName("broadcast") BROADCAST,
    @SerialName("alarm") ALARM,
    @SerialName("content_provider") CONTENT_PROVIDER,
    @SerialName("service") SERVICE,
    @SerialName("boot_complete") BOOT_COMPLETE,
    @SerialName("headless_other") HEADLESS_OTHER,
    @SerialName("foreground_other") FOREGROUND_OTHER,
    @SerialName("unknown") UNKNOWN
}
