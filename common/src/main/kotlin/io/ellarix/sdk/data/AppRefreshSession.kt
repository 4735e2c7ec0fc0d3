/*
 * Adds a refresh interval to the app session data by subclassing AppSession, and the companion
 * factory builds one from an existing AppSession by reading its seven properties plus the given
 * interval.
 */
package io.ellarix.sdk.data

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
class AppRefreshSession(
    appKey: String,
    versionName: String,
    versionCode: Long,
    deviceOs: String,
    deviceOsVersion: String,
    deviceName: String,
    deviceMan: String,
    val refreshInterval: Long
) : AppSession(
    appKey, versionName, versionCode, deviceOs, deviceOsVersion, deviceName, deviceMan
) {
    companion object {
        fun appRefreshSession(
            appSession: AppSession,
            refreshInterval: Long
        ): AppRefreshSession {
            // Arguments are positional, so their order must match the constructor's; swapping
            // deviceName and deviceMan would still compile but mislabel the device.
            return AppRefreshSession(
                appSession.appKey,
                appSession.versionName,
                appSession.versionCode,
                appSession.deviceOs,
                appSession.deviceOsVersion,
                appSession.deviceName,
                appSession.deviceMan,
                refreshInterval
            )
        }
    }
}
