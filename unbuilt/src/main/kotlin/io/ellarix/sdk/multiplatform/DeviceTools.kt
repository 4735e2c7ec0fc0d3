/*
 * Builds the session descriptors sent when connecting, filling device fields from the JVM's
 * os.name and os.version properties and the local host's name. getAppSession makes an AppSession
 * with a fixed build number, while getAppTokenSession makes an ApiTokenSession that carries the
 * SDK version instead. Each call reads these values fresh, and no state is shared.
 */
package io.ellarix.sdk.multiplatform

import io.ellarix.sdk.SDK
import io.ellarix.sdk.data.ApiTokenSession
import io.ellarix.sdk.data.AppSession

/**
 * Every AppSession built here gets this as its build number.
 */
const val DEFAULT_VERSION_CODE = 1L

internal actual object DeviceTools {

    actual fun getAppSession(appKey: String, versionName: String): AppSession {
        val osName = System.getProperty("os.name")
        val osVersion = System.getProperty("os.version")
        // InetAddress.getLocalHost throws UnknownHostException when the host name cannot be
        // resolved. That exception propagates out of getAppSession.
        val deviceModel = java.net.InetAddress.getLocalHost().hostName

        return AppSession(
            apiKey = appKey,
            version = versionName,
            build = DEFAULT_VERSION_CODE,
            os = osName,
            osVersion = osVersion,
            deviceModel = deviceModel,
            cloudBuildExecutionId = ""
        )
    }

    actual fun getAppTokenSession(apiToken: String, version: String): ApiTokenSession {
        val osName = System.getProperty("os.name")
        val osVersion = System.getProperty("os.version")
        // Uses the same host name lookup as getAppSession, so an unresolvable host throws here
        // too.
        val deviceModel = java.net.InetAddress.getLocalHost().hostName

        return ApiTokenSession(
            apiToken = apiToken,
            version = version,
            os = osName,
            osVersion = osVersion,
            deviceModel = deviceModel,
            cloudBuildExecutionId = "",
            sdkVersion = SDK.version
        )
    }
}
