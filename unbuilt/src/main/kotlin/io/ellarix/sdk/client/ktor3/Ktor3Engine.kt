/*
 * Sends HTTP requests to the configured environment's base URL through a single lazily built Ktor
 * client, then turns each response into a RequestResult holding the status code, the body text and
 * the headers. Assign internalConfig and logger before the first request, because the lazy tag and
 * client read them on first use. Every request also needs apiTokenSession to be set, or it fails
 * before anything is sent.
 */
package io.ellarix.sdk.client.ktor3

import io.ellarix.data.web.Headers
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.http.HttpEngine
import io.ellarix.sdk.http.HttpRequestType
import io.ellarix.sdk.http.HttpStatus
import io.ellarix.sdk.http.RequestResult
import io.ellarix.sdk.logger.InternalLogger
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.util.toMap
import kotlin.time.measureTimedValue

/**
 * [HttpEngine] implementation backed by Ktor 3 / CIO.
 *
 * Handles:
 * - HTTP/HTTPS requests with JSON request bodies
 * - App token header injection (bearer + SDK version headers)
 * - Request/response timing and logging
 */
internal class Ktor3Engine : HttpEngine {

    override lateinit var internalConfig: InternalConfig
    override lateinit var logger: InternalLogger

    private val clientTag by lazy { "HttpClient[${internalConfig.sessionId}]" }

    /**
     * The client is built once, on the first request, so later changes to useSSLVerification have
     * no effect on it.
     */
    private val client by lazy { KtorClientBuilder.create(logger, internalConfig.useSSLVerification) }

    override fun onInit() {
        logger.i("HttpEngine - Ktor3Engine")
    }

    override suspend fun <T> request(type: HttpRequestType, url: String, body: Any?): RequestResult<T> {
        logger.d("$clientTag -> $url")
        // The request throws if no environment is set. The path is joined by plain concatenation
        // with no separator added, so url must carry its own leading slash.
        val baseUrl = internalConfig.environment!!.url
        val callUrl = baseUrl + url

        // Timing covers both building and executing the request
        val (response, duration) = measureTimedValue {
            val requestBuilder = HttpRequestBuilder().apply {
                url(callUrl)
                method = type.mapToHttpMethod()
                setAppTokenHeader()
                // JSON is declared as the content type even for a GET with no body.
                contentType(ContentType.Application.Json)
                if (body != null) {
                    setBody(body)
                }
            }
            HttpStatement(requestBuilder, client).execute()
        }
        logger.d("$clientTag <- $url - [${response.status}] in ${duration.inWholeMilliseconds} ms")
        // The body is read fully as text here, before the result is returned.
        return response.mapToRequestResult<T>()
    }

    private suspend fun <T> HttpResponse.mapToRequestResult(): RequestResult<T> =
        RequestResult(status.toHttpStatus(), bodyAsText(), headers.toMap())

    private fun HttpStatusCode.toHttpStatus(): HttpStatus =
        HttpStatus(value)

    private fun HttpRequestBuilder.setAppTokenHeader() {
        // An IllegalStateException with "no session setup" is raised before any header is added.
        check(internalConfig.apiTokenSession != null) { "no session setup" }
        val tokenSession = internalConfig.apiTokenSession!!
        bearerAuth(tokenSession.apiToken)
        // The same version value is sent under both header names.
        header(Headers.SDK_OLD_VERSION, tokenSession.sdkVersion)
        header(Headers.SDK_VERSION, tokenSession.sdkVersion)
    }

    /**
     * Any type other than PUT or POST is sent as GET.
     */
    private fun HttpRequestType.mapToHttpMethod(): HttpMethod = when (this) {
        HttpRequestType.PUT -> HttpMethod.Put
        HttpRequestType.POST -> HttpMethod.Post
        else -> HttpMethod.Get
    }
}
