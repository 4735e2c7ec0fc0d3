/*
 * Holds an app key, version and device details, and turns them into the SessionInfo metadata sent
 * for a session or the AppInfo pair of key and SDK version. Both conversions read SDK.version at
 * each call, and toSessionInfo also reads the registry's buildId and minify flag then, so neither
 * value is fixed at construction.
 */
package io.ellarix.sdk.data

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.SessionInfo
import io.ellarix.sdk.DEFAULT_REFRESH_RATE_MS
import io.ellarix.sdk.EllarixConfigRegistry
import io.ellarix.sdk.SDK

@EllarixInternalApi
open class AppSession(
    val appKey: String,
    val versionName: String,
    val versionCode: Long,
    val deviceOs: String,
    val deviceOsVersion: String,
    val deviceName: String,
    val deviceMan: String
) {
    /**
     * The refresh interval falls back to [DEFAULT_REFRESH_RATE_MS] unless this is an AppRefreshSession.
     */
    fun toSessionInfo(sessionId : String): SessionInfo {
        return SessionInfo(
            id = sessionId,
            deviceOs = deviceOs,
            deviceOsVersion = deviceOsVersion,
            deviceName = deviceName,
            deviceMan = deviceMan,
            versionName = versionName,
            versionCode = versionCode,
            refreshInterval = if (this is AppRefreshSession) refreshInterval else DEFAULT_REFRESH_RATE_MS,
            sdkVersion = SDK.version,
            buildId = EllarixConfigRegistry.buildId,
            isMinified = EllarixConfigRegistry.getIsMinified()
        )
    }

    /**
     * The SDK version is read here on each call rather than stored on the session.
     */
    fun toAppInfo(): AppInfo = AppInfo(appKey, SDK.version)
}
