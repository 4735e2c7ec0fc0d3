package io.ellarix.sdk.data

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.SessionInfo
import io.ellarix.sdk.EllarixConfigRegistry

@EllarixInternalApi
class ApiTokenSession(
    val apiToken: String,
    val version: String,
    val deviceOs: String,
    val deviceOsVersion: String,
    val deviceName: String,
    val deviceMan: String,
    val sdkVersion: String
) {

    /**
     * Version code of the session, 1 by default; set through [withVersionCode].
     */
    var versionCode: Long = 1L
        private set

    /**
     * Mutates this instance and returns it for chaining; zero or negative values throw
     * IllegalArgumentException and leave versionCode unchanged.
     */
    fun withVersionCode(value: Long): ApiTokenSession {
        require(value > 0) { "versionCode must be positive" }
        versionCode = value
        return this
    }

    /**
     * buildId and minify are read from EllarixConfigRegistry on each call, so registry changes
     * after construction show up in later results.
     */
    fun toSessionInfo(sessionId: String, refresh: Long): SessionInfo {
        return SessionInfo(
            id = sessionId,
            deviceOs = deviceOs,
            deviceOsVersion = deviceOsVersion,
            deviceName = deviceName,
            deviceMan = deviceMan,
            versionName = version,
            versionCode = versionCode,
            refreshInterval = refresh,
            sdkVersion = sdkVersion,
            buildId = EllarixConfigRegistry.buildId,
            isMinified = EllarixConfigRegistry.getIsMinified()
        )
    }
}
