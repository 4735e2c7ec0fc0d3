/*
 * Sends the SDK's HTTP calls through a Ktor client and turns each response into a RequestResult.
 * The host must assign internalConfig and logger before onInit or any request, because the lazy
 * tag and client read them on first use. Each request appends a path to the environment's base
 * URL, adds a bearer token and SDK version headers, sends JSON, and logs the call with its
 * duration.
 */
package io.ellarix.sdk.client.ktor2

import io.ellarix.data.web.Headers
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.http.HttpEngine
import io.ellarix.sdk.http.HttpRequestType
import io.ellarix.sdk.http.HttpStatus
import io.ellarix.sdk.http.RequestResult
import io.ellarix.sdk.logger.InternalLogger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfoImpl
import io.ktor.util.toMap
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlin.time.measureTimedValue

class KtorEngine : HttpEngine {

    /**
     * Both properties are lateinit, so reading either one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var internalConfig : InternalConfig
    override lateinit var logger: InternalLogger

    override fun onInit() {
        logger.i("HttpEngine - KtorEngine")
    }

    private val clientTag by lazy { "HttpClient[${internalConfig.sessionId}]" }

    /**
     * The client is built once, on the first request, with the SSL verification flag read at that
     * moment, so later changes to the flag do not reach it.
     */
    private val client by lazy { KtorClientBuilder.create(logger, internalConfig.useSSLVerification) }

    private fun  HttpStatusCode.toHttpStatus() : HttpStatus {
        return HttpStatus(this.value)
    }

    private fun setAppTokenHeader(builder : HttpRequestBuilder) {
        // This throws IllegalStateException when there is no token session, so the request is
        // never sent. Both SDK version headers carry the same value.
        val appTokenSession = internalConfig.apiTokenSession ?: error("no session setup")
        builder.bearerAuth(appTokenSession.apiToken)
        builder.header(Headers.SDK_OLD_VERSION, appTokenSession.sdkVersion)
        builder.header(Headers.SDK_VERSION, appTokenSession.sdkVersion)
    }

    /**
     * The path is appended with no separator added, so a base ending in /api and the path /users
     * become /api/users. The call throws NullPointerException when no environment is set.
     */
    override suspend fun <T>  request(type: HttpRequestType, url: String, body: Any?): RequestResult<T> {
        logger.d("$clientTag -> $url")

        // url
        val callUrl = StringBuilder().append(internalConfig.environment!!.url).append(url)

        // Method
        val method = type.mapToHttpMethod()

        // The measured time covers building and executing the call but not reading the body, which
        // happens later in mapToRequestResult.
        val (result,time) = measureTimedValue {

            val builder = HttpRequestBuilder()
            builder.url(callUrl.toString())
            builder.method = method
            setAppTokenHeader(builder)
            builder.contentType(ContentType.Application.Json)
            if (body != null) {
                // Ready-made content is sent as it is, with no type info. Any other object is
                // tagged as Any for the client's serializer.
                if (body is OutgoingContent) {
                    builder.body = body
                    builder.bodyType = null
                } else {
                    builder.body = body
                    builder.bodyType = typeInfoImpl(typeOf<Any>().javaType, Any::class, typeOf<Any>())
                }
            }

            val statement = HttpStatement(builder,client)
            statement.execute()

        }

        // Call duration for logging
        logger.d("$clientTag <- $url - [${result.status}] in ${time.inWholeMilliseconds} ms")

        // Map to Request Result
        return result.mapToRequestResult()
    }

    /**
     * The whole body is read as text. The headers become a map from each name to its list of
     * values.
     */
    private suspend fun <T> HttpResponse.mapToRequestResult() : RequestResult<T> {
        return RequestResult(
            status = this.status.toHttpStatus(),
            data = this.bodyAsText(),
            headers = this.headers.toMap()
        )
    }

    /**
     * Any request type other than PUT, GET or POST is sent as GET.
     */
    private fun HttpRequestType.mapToHttpMethod(): HttpMethod {
        return when (this) {
            HttpRequestType.PUT -> HttpMethod.Put
            HttpRequestType.GET -> HttpMethod.Get
            HttpRequestType.POST -> HttpMethod.Post
            else -> HttpMethod.Get
        }
    }
}
