/*
 * Sends session connect, timeline event batches, pings, crash reports and crash-file uploads
 * through a ClientRequest, and returns the HTTP status along with a Retry-After delay in
 * milliseconds when the server throttles. Event batches and crash reports are first passed through
 * applyEgressFilters, using the accepted and disabled event types from InternalConfig, and event
 * batches also carry a BatchSummary built from the filtered list. Event and ping calls share the
 * RateLimiter under the "events" key: each waits on it before posting and hands it the response
 * headers afterwards. File upload retries itself on 429, and parseRetryAfterMs turns every
 * Retry-After header into milliseconds.
 */
package io.ellarix.sdk.http

import io.ellarix.data.json.AppConfig
import io.ellarix.data.json.CrashReport
import io.ellarix.data.json.SessionInfo
import io.ellarix.data.ping.PingPayload
import io.ellarix.data.timeline.BatchSummary
import io.ellarix.data.timeline.SdkDiagnostic
import io.ellarix.data.timeline.TimelineCategory
import io.ellarix.data.timeline.TimelineEvent
import io.ellarix.data.timeline.TimelineEventArray
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.logger.InternalLogger
import io.ellarix.sdk.multiplatform.KMPTools
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Thin wrapper over [ClientRequest] for Ellarix-specific endpoints.
 *
 * Each call returns the response [HttpStatus] together with what the caller needs:
 * the parsed body for connect, and the parsed `Retry-After` value when the server
 * answers 429 (or a server error, for connect).
 */
internal class EllarixHttpClientImpl(
    private val logger: InternalLogger,
    private val internalConfig: InternalConfig,
    private val request: ClientRequest,
    private val json: Json,
    private val rateLimiter: RateLimiter = RateLimiter(logger),
) : EllarixHttpClient {

    override suspend fun onConnectWithAppToken(
        session: SessionInfo?,
    ): Triple<HttpStatus, AppConfig?, Int?> {
        // An explicit session takes precedence over the configured one; with neither, error throws
        // IllegalStateException before any request is made.
        val targetSession = session ?: internalConfig.session
            ?: error("no session configured")
        val response = request.put(EllarixEndpoints.connect(targetSession.id), targetSession)
        // Connect is the only call that reads Retry-After on server errors as well as on 429.
        val retryAfter = when {
            response.status.isTooManyRequests || response.status.isServerError ->
                parseRetryAfterMs(response.headerValue("Retry-After"))
            else -> null
        }
        // On success the delay is dropped and the third element is null; a null body or one that
        // fails to deserialize yields a null config instead of an exception.
        if (response.status.isSuccess) {
            val appConfig = try {
                response.body?.let {
                    // The nullable serializer lets a literal JSON null body decode to a null
                    // config.
                    json.decodeFromString(AppConfig.serializer().nullable, it)
                }
            } catch (_: SerializationException) {
                null
            }
            return Triple(response.status, appConfig, null)
        }
        return Triple(response.status, null, retryAfter)
    }

    override suspend fun onSendEvents(
        events: List<TimelineEvent>,
        sessionId: String?,
        droppedSinceLastBatch: Long,
    ): Pair<HttpStatus, Int?> {
        // The configured session id is read once so that the target choice and the replay check
        // below see the same value.
        val currentSessionId = internalConfig.sessionId
        val targetSessionId = sessionId ?: currentSessionId
            ?: error("no sessionId configured")

        rateLimiter.awaitIfNeeded("events")

        // This is true only when a live session exists and the target differs from it; with no
        // configured session the target must come from the argument, the flag is false, and
        // self-diagnostics are stripped.
        val isPendingReplay = currentSessionId != null && targetSessionId != currentSessionId
        // Only batches for the live session strip self-emitted diagnostics; pending replays keep them.
        val filtered = applyEgressFilters(
            events = events,
            acceptedEventTypes = internalConfig.acceptedEventTypes,
            disabledEventTypes = internalConfig.disabledEventTypes,
            stripSelfDiagnostics = !isPendingReplay,
        )
        // The summary is built after filtering, so its counts describe exactly the events that are
        // sent.
        val summary = computeBatchSummary(filtered, droppedSinceLastBatch)
        val payload = TimelineEventArray(summary = summary, events = filtered, sessionId = targetSessionId)

        val response = request.post(EllarixEndpoints.timelineEvents(targetSessionId), payload)
        // Recording the response headers after each call lets the next awaitIfNeeded hold back
        // pings and batches, which share this key.
        rateLimiter.update("events", response.headers)
        val retryAfter = if (response.status.isTooManyRequests) {
            parseRetryAfterMs(response.headerValue("Retry-After"))
        } else null
        return Pair(response.status, retryAfter)
    }

    override suspend fun onSendPing(
        sessionId: String?,
        payload: PingPayload?,
    ): Pair<HttpStatus, Int?> {
        val targetSessionId = sessionId ?: internalConfig.sessionId
            ?: error("no sessionId configured")
        rateLimiter.awaitIfNeeded("events")
        // A payload whose three fields are all null is sent as a null body rather than as an
        // object of nulls.
        val notEmpty = payload?.takeIf {
            it.unresolvedResolution != null ||
                it.droppedMessages != null ||
                it.connectivityIssues != null
        }
        val response = request.post(EllarixEndpoints.ping(targetSessionId), notEmpty)
        rateLimiter.update("events", response.headers)
        val retryAfter = if (response.status.isTooManyRequests) {
            parseRetryAfterMs(response.headerValue("Retry-After"))
        } else null
        return Pair(response.status, retryAfter)
    }

    override suspend fun onSendCrashReport(
        events: List<TimelineEvent>,
        session: SessionInfo,
        sessionId: String,
    ): Pair<HttpStatus, Int?> {
        // Crash reports always keep self-emitted diagnostics, and they bypass the rate limiter
        // entirely.
        val filtered = applyEgressFilters(
            events = events,
            acceptedEventTypes = internalConfig.acceptedEventTypes,
            disabledEventTypes = internalConfig.disabledEventTypes,
            stripSelfDiagnostics = false,
        )
        val payload = CrashReport(sessionInfo = session, events = filtered)
        logger.d("[Timeline] Sending crash report (${filtered.size} events) to /timeline-crash-report/ for session $sessionId")

        val response = request.post(EllarixEndpoints.timelineCrashReport(sessionId), payload)
        val retryAfter = if (response.status.isTooManyRequests) {
            parseRetryAfterMs(response.headerValue("Retry-After"))
        } else null
        return Pair(response.status, retryAfter)
    }

    // ─── Batch Summary ──────────────────────────────────────────────────────

    internal fun computeBatchSummary(
        events: List<TimelineEvent>,
        droppedSinceLastBatch: Long = 0,
    ): BatchSummary {
        // Each event adds its category to the set. Priority is CRITICAL when there is any ERROR
        // event, HIGH when there is any SdkDiagnostic content or LIFECYCLE event, and NORMAL
        // otherwise; for example, one LIFECYCLE and one ERROR event give CRITICAL with errorCount
        // 1 and hasLifecycleEvents true.
        val categories = mutableSetOf<TimelineCategory>()
        var errorCount = 0
        var diagnosticCount = 0
        var hasLifecycle = false

        for (event in events) {
            categories.add(event.category)
            when (event.category) {
                TimelineCategory.ERROR -> errorCount++
                TimelineCategory.LIFECYCLE -> hasLifecycle = true
                else -> {}
            }
            // Diagnostics are counted by content type, separately from the category, so a
            // diagnostic of any category raises the priority to at least HIGH.
            if (event.content is SdkDiagnostic) diagnosticCount++
        }

        val priority: BatchSummary.Priority = when {
            errorCount > 0 -> BatchSummary.Priority.CRITICAL
            diagnosticCount > 0 || hasLifecycle -> BatchSummary.Priority.HIGH
            else -> BatchSummary.Priority.NORMAL
        }

        // A dropped count of zero or less is reported as null rather than as a number.
        return BatchSummary(
            priority = priority,
            eventCount = events.size,
            categories = categories,
            hasCrashData = errorCount > 0,
            hasDiagnostics = diagnosticCount > 0,
            hasLifecycleEvents = hasLifecycle,
            errorCount = errorCount,
            diagnosticCount = diagnosticCount,
            droppedEventsSinceLastBatch = if (droppedSinceLastBatch > 0) droppedSinceLastBatch else null,
        )
    }

    // ─── File Upload with Retry ─────────────────────────────────────────────

    override suspend fun uploadFile(
        content: String,
        sessionId: String,
        version: String,
    ): Boolean = uploadFileWithRetry(content, sessionId, version, 0)

    private suspend fun uploadFileWithRetry(
        content: String,
        sessionId: String,
        version: String,
        retryCount: Int,
    ): Boolean {
        // retryCount starts at 0, so the logged attempt number counts from 1.
        logger.d("Sending file (attempt ${retryCount + 1})")

        val response = request.uploadFile(
            content = content,
            path = EllarixEndpoints.UPLOAD_CRASH_REPORT,
            queryParams = mapOf("sessionId" to sessionId, "version" to version),
        )

        if (response.status.isSuccess) return true

        // Retries happen for retryCount 0, 1 and 2, so a run of 429s makes up to four requests in
        // all; a missing or unparsable Retry-After header falls back to 30000 ms.
        if (response.status.isTooManyRequests && retryCount < 3) {
            val retryAfterMs = parseRetryAfterMs(response.headerValue("Retry-After")) ?: 30_000
            logger.w("[Upload] Rate limited (attempt ${retryCount + 1}/3), retrying in ${retryAfterMs}ms")
            delay(retryAfterMs.toLong())
            // The recursion depth is bounded by the retryCount check, and each level waits before
            // it sends again.
            return uploadFileWithRetry(content, sessionId, version, retryCount + 1)
        }

        // Failures other than 429 are not retried here; network-unavailable is logged only at
        // debug level, and every path returns false.
        if (response.status.isTooManyRequests) {
            logger.e("[Upload] Rate limited - max retries exceeded")
        } else if (response.status.isNetworkUnavailable) {
            logger.d("[Upload] Network unavailable — keeping crash report for retry")
        } else {
            logger.e("[Upload] Failed with HTTP ${response.status.code}")
        }
        return false
    }
}

/**
 * Parses a `Retry-After` value, given as delay seconds ("120") or as an HTTP date
 * ("Wed, 21 Oct 2015 07:28:00 GMT"), into the milliseconds to wait. A date in the past gives 0;
 * a missing or unparsable value gives null.
 */
internal fun parseRetryAfterMs(value: String?): Int? {
    // A null header gives null, and surrounding whitespace is trimmed before either form is tried.
    val text = value?.trim() ?: return null
    // Seconds are clamped to the range 0 to 2147483 so that multiplying by 1000 fits in an Int:
    // "120" gives 120000, "-5" gives 0, and "99999999" gives 2147483000.
    text.toLongOrNull()?.let { seconds ->
        return (seconds.coerceIn(0L, Int.MAX_VALUE / 1_000L) * 1_000).toInt()
    }
    return try {
        // The date is measured against the current time from KMPTools, and the difference is
        // clamped to the range 0 to Int.MAX_VALUE, so a past date gives 0.
        val dateMs = ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
        (dateMs - KMPTools.getTimeInMs()).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    } catch (_: DateTimeParseException) {
        // Text that is neither an integer nor an RFC 1123 date, such as "1.5", gives null.
        null
    }
}
