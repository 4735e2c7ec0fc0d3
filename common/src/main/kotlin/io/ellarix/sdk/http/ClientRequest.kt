/*
 * Thin suspend wrapper that forwards PUT, POST and file uploads to an HttpEngine obtained lazily,
 * returning untyped results.
 */
package io.ellarix.sdk.http

internal class ClientRequest(private val _engine: Lazy<HttpEngine>) {

    /**
     * The engine is resolved on the first request, so building this class never creates one.
     */
    private val engine by _engine

    suspend fun put(url: String, body: Any?): RequestResult<Any?> {
        return engine.request(HttpRequestType.PUT, url, body)
    }

    suspend fun post(url: String, body: Any?): RequestResult<Any?> {
        return engine.request(HttpRequestType.POST, url, body)
    }

    suspend fun uploadFile(content: String, path: String, queryParams: Map<String, String>): RequestResult<Any?> {
        return engine.uploadFile(content, path, queryParams)
    }
}
