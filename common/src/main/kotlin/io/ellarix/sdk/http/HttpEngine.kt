/*
 * Contract for a pluggable HTTP backend: callers supply the logger, JSON codec and config, then
 * issue generic suspend requests or uploads.
 */
package io.ellarix.sdk.http

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.logger.InternalLogger
import kotlinx.serialization.json.Json

@EllarixInternalApi
interface HttpEngine {
    var logger: InternalLogger
    var json: Json
    var internalConfig: InternalConfig

    fun onInit()

    /**
     * The caller picks the result type T; ClientRequest always asks for Any?.
     */
    suspend fun <T> request(type: HttpRequestType, url: String, body: Any?): RequestResult<T>

    suspend fun <T> uploadFile(content: String, url: String, params: Map<String, String>): RequestResult<T>
}
