package io.ellarix.sdk.data

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.SessionInfo
import io.ellarix.sdk.EllarixConfigRegistry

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
     * The refresh interval falls back to 15 * 1000L = 15000 unless this is an AppRefreshSession.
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
            refreshInterval = if (this is AppRefreshSession) refreshInterval else 15 * 1000L,
            sdkVersion = "2.3.5",
            buildId = EllarixConfigRegistry.buildId,
            isMinified = EllarixConfigRegistry.getIsMinified()
        )
    }

    /**
     * Uses the same "2.3.5" literal as toSessionInfo's sdkVersion; change both together.
     */
    fun toAppInfo(): AppInfo = AppInfo(appKey, "2.3.5")
}
