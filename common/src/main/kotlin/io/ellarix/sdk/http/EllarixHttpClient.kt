package io.ellarix.sdk.http

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.AppConfig
import io.ellarix.data.json.SessionInfo
import io.ellarix.data.ping.PingPayload
import io.ellarix.data.timeline.TimelineEvent

@EllarixInternalApi
interface EllarixHttpClient {
    /**
     * session defaults to null, so a connect may be made without session metadata.
     */
    suspend fun onConnectWithAppToken(session: SessionInfo? = null): Triple<HttpStatus, AppConfig?, Int?>

    /**
     * droppedSinceLastBatch defaults to 0, so a call that omits it reports no dropped events.
     */
    suspend fun onSendEvents(
        events: List<TimelineEvent>,
        sessionId: String? = null,
        droppedSinceLastBatch: Long = 0L
    ): Pair<HttpStatus, Int?>

    /**
     * Sends crash events.
     *
     * @param events the crash [TimelineEvent]s.
     * @param session the crash [SessionInfo] metadata.
     * @param sessionId the session the crash originated in.
     */
    suspend fun onSendCrashReport(
        events: List<TimelineEvent>,
        session: SessionInfo,
        sessionId: String
    ): Pair<HttpStatus, Int?>

    /**
     * Both arguments default to null, so a ping needs neither a session id nor a payload.
     */
    suspend fun onSendPing(
        sessionId: String? = null,
        payload: PingPayload? = null
    ): Pair<HttpStatus, Int?>

    /**
     * Uploads [content] for the given session and version.
     *
     * @return `true` if the upload succeeded, `false` otherwise.
     */
    suspend fun uploadFile(
        content: String,
        sessionId: String,
        version: String
    ): Boolean
}
