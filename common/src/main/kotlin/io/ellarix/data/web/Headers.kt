/*
 * Holds HTTP header names as compile-time string constants that callers use to set or read request
 * and response headers.
 */
package io.ellarix.data.web

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
object Headers {
    const val API_KEY = "X-API-KEY"
    const val API_ERROR_KEY = "X-API-ERROR-KEY"
    const val SESSION_KEY = "X-API-SESSION"
    const val SDK_OLD_VERSION = "X-CloudInject-SDK-Version"
    const val SDK_VERSION = "X-Ellarix-SDK-Version"
    const val BUILD_ID = "X-Ellarix-Build-Id"
}
