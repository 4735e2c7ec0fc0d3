package io.ellarix.sdk.http

internal class ClientRequest(private val _engine: Lazy<HttpEngine>) {

    /**
     * Reading the engine forces the Lazy on first use, not when ClientRequest is constructed.
     */
    private val engine by _engine

    suspend fun <T> put(url: String, body: Any?): RequestResult<T>? {
        return engine.request(HttpRequestType.PUT, url, body)
    }

    suspend fun <T> post(url: String, body: Any?): RequestResult<T>? {
        return engine.request(HttpRequestType.POST, url, body)
    }

    suspend fun <T> uploadFile(content: String, url: String, parameters: Map<String, String>): RequestResult<T>? {
        return engine.uploadFile(content, url, parameters)
    }
}
