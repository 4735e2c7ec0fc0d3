/*
 * Builds session records for the running JVM host from the OS name and version system properties,
 * the local host name and an empty manufacturer string. The app session adds a numeric version
 * code; the token session adds the SDK version.
 */
package io.ellarix.sdk.multiplatform

import io.ellarix.sdk.SDK
import io.ellarix.sdk.data.ApiTokenSession
import io.ellarix.sdk.data.AppSession
import java.net.InetAddress

object DeviceTools {
    fun getAppSession(appKey:String,versionName:String): AppSession {
        // A purely numeric name such as "42" becomes 42, while "1.2.0" fails to parse and falls
        // back to DEFAULT_VERSION.
        val versionCode = versionName.toLongOrNull() ?: DEFAULT_VERSION
        val osName = System.getProperty("os.name")
        val osVersion = System.getProperty("os.version")
        val hostName = InetAddress.getLocalHost().hostName
        val deviceManufacturer = "";
        // Each !! throws NullPointerException if that property is absent.
        return AppSession(appKey, versionName,versionCode, osName!!, osVersion!!, hostName!!,deviceManufacturer)
    }

    fun getAppTokenSession(apiToken:String,version:String): ApiTokenSession {
        val osName = System.getProperty("os.name")
        val osVersion = System.getProperty("os.version")
        val hostName = InetAddress.getLocalHost().hostName
        val deviceManufacturer = "";
        val sdkVersion = SDK.version
        return ApiTokenSession(
            apiToken = apiToken,
            version = version,
            deviceOs = osName!!,
            deviceOsVersion = osVersion!!,
            deviceName = hostName!!,
            deviceMan =  deviceManufacturer,
            sdkVersion = sdkVersion
        )
    }
}
