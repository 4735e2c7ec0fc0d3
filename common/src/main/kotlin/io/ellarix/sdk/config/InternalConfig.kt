/*
 * Holds the SDK's mutable runtime state: logging flags, session ids, refresh rate, event-type
 * gating sets and consent state. Fields marked @Volatile are shared across threads.
 * updateConnectionStatus sets isSessionActive from each connect result, and EllarixService.close
 * resets it and both event-type sets to null.
 */
package io.ellarix.sdk.config

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.SessionInfo
import io.ellarix.sdk.data.ApiTokenSession
import io.ellarix.sdk.data.AppInfo
import io.ellarix.sdk.http.HttpStatus

/**
 * A null refreshRate means none is stored yet, so getRefreshRate falls back to 15000 ms unless the
 * server forces its rate.
 */
@EllarixInternalApi
data class InternalConfig(
    override var useDebugLogs: Boolean = false,
    var verboseHttpLogs: Boolean = false,

    @Volatile var session: SessionInfo? = null,
    @Deprecated(message = "migrate to AppTokenSession")
    var app: AppInfo? = null,
    @Volatile var sessionId: String? = null,
    var environment: Environment? = null,
    override var refreshRate: Long? = null,
    @Volatile var isSessionActive: Boolean? = null,
    var apiTokenSession: ApiTokenSession? = null,

    override var useIosCrashReport: Boolean = true,
    @Volatile var disabledEventTypes: Set<String>? = null,
    @Volatile var acceptedEventTypes: Set<String>? = null,
    @Volatile var consentRequired: Boolean = false,
    @Volatile var consentState: ConsentState = ConsentState.DISABLED,
    @Volatile var pendingUserId: String? = null,
) : Config {

    /**
     * isSessionActive stays null until a status is reported, then reflects only the latest
     * response.
     */
    fun updateConnectionStatus(status: HttpStatus) {
        // processConnectAttempt calls this on every connect result before it branches.
        // sendCrashReportNow and the crash saves treat anything but true as inactive.
        isSessionActive = status.isSuccess
    }
}
