/*
 * Sends SDK traffic to the configured environment over the inherited HTTP client: a PUT that
 * registers a session and returns the app configuration, a POST that uploads raw events, and a
 * POST that reports SDK errors. Each call appends a fixed path to internalConfig.environment.url,
 * adds the app-token header, sends JSON and logs the status and elapsed milliseconds. The
 * environment, and any default argument used, must already be set, because each is read with !!
 * and throws if null.
 */
package io.ellarix.sdk.http

import io.ellarix.data.json.AppConfig
import io.ellarix.data.json.SessionInfo
import io.ellarix.data.json.RawEvent
import io.ellarix.data.json.RawEventArray
import io.ellarix.data.json.SdkErrorReport
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.logger.InternalLogger
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.measureTimedValue

class EllarixClient(private val _logger: InternalLogger, internalConfig: InternalConfig) :
    AbstractHttpClient(_logger, internalConfig) {

    /**
     * The default is evaluated at call time, so calling without an argument throws if no session
     * is stored.
     */
    internal suspend fun connectWithAppToken(targetSession: SessionInfo = internalConfig.session!!): Pair<HttpStatusCode, AppConfig?> {
        val endpoint = "/api/v1/private/sessions/${targetSession.id}"
        logger.d("$clientTag -> $endpoint")
        val callUrl = internalConfig.environment!!.url + endpoint
        val (response, duration) = measureTimedValue {
            client.put(callUrl) {
                setAppTokenHeader(this)
                contentType(ContentType.Application.Json)
                setBody<SessionInfo>(targetSession)
            }
        }
        logger.d("$clientTag <- $endpoint - [${response.status}] in ${duration.inWholeMilliseconds} ms")
        // The body is decoded only on a 2xx status; otherwise the caller gets the status with a
        // null config.
        return response.status to (if (!response.status.isSuccess()) null else response.call.body<AppConfig?>())
    }

    internal suspend fun sendErrorReport(logs: List<String>, error: String) {
        val endpoint = "/api/v1/private/sdk-error"
        logger.d("$clientTag -> $endpoint")
        val callUrl = internalConfig.environment!!.url + endpoint
        val (response, duration) = measureTimedValue {
            client.post(callUrl) {
                setAppTokenHeader(this)
                // This is the only call here that also sets the API error key header.
                setApiErrorKeyHeader(this)
                contentType(ContentType.Application.Json)
                setBody<SdkErrorReport>(
                    SdkErrorReport(
                        internalConfig.app!!.appKey,
                        logs,
                        error
                    )
                )
            }
        }
        // The status is only logged; the caller gets nothing back.
        logger.d("$clientTag <- $endpoint - [${response.status}] in ${duration.inWholeMilliseconds} ms")
    }

    internal suspend fun sendEvents(
        list: List<RawEvent>,
        targetSessionId: String = internalConfig.sessionId!!
    ): Pair<HttpStatusCode, Int?> {
        logger.d("sendEvents(${list.size})")
        val endpoint = "/api/v1/private/sessions/$targetSessionId/raw-events/"
        logger.d("$clientTag -> $endpoint")
        val callUrl = internalConfig.environment!!.url + endpoint
        val (response, duration) = measureTimedValue {
            client.post(callUrl) {
                setAppTokenHeader(this)
                contentType(ContentType.Application.Json)
                setBody<RawEventArray>(
                    RawEventArray(
                        list.toTypedArray()
                    )
                )
            }
        }
        logger.d("$clientTag <- $endpoint - [${response.status}] in ${duration.inWholeMilliseconds} ms")

        // Only a 429 status yields a retry value: "30" gives 30, and a header that is not an
        // integer makes toInt throw.
        return response.status to if (response.status == HttpStatusCode.TooManyRequests) {
            response.headers["Retry-After"]?.toInt()
        } else {
            null
        }
    }
}
