/*
 * Names the two HTTP methods that HttpEngine.request can send, POST and PUT.
 */
package io.ellarix.sdk.http

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
enum class HttpRequestType {
    POST,
    PUT
}
