package io.ellarix.sdk.http

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
internal enum class HttpRequestType {
    POST,
    PUT
}
