/*
 * Connects the client with its app token on the scheduler. On success it applies the refresh rate,
 * starts the scheduler and resends events saved from an earlier session. On failure it closes the
 * scheduler, and a 403 is stored so later connects stop before any network call. The other methods
 * turn logs, issues, traces, properties, Koin messages and Android events into factory-built
 * events and enqueue them on the scheduler. saveOnError stores the scheduler's events plus an
 * error event under the current session, and sendLastSavedEvents later reads them back.
 */
package io.ellarix.sdk.core

import io.ellarix.data.event.EventAction
import io.ellarix.data.event.EventLevel
import io.ellarix.data.json.AppConfig
import io.ellarix.sdk.analytics.koin.EllarixKoinLogger
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.http.EllarixClient
import io.ellarix.sdk.logger.InternalLogger
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import org.koin.mp.KoinPlatformTools

class EllarixService(
    private val logger: InternalLogger,
    private val core: CoreScheduler,
    private val client: EllarixClient,
    private val localDataManager: LocalDataManager,
    private val eventFactory: RawEventFactory,
    val config : InternalConfig
) {

    fun connectWithAppToken() {
        core.launchTask {
            // A stored forbidden state ends the client before any request is made, and the
            // scheduler is closed rather than retried.
            if (localDataManager.hasBeenForbidden()){
                logger.w("[403]: Client needs to wait until ${localDataManager.forbiddenDate()}")
                // No retry
                core.close()
                return@launchTask
            }
            val (status, appConfig) = client.connectWithAppToken()
            config.updateConnectionStatus(status)
            // Success needs both a 2xx status and a parsed config, so a 2xx with a null config
            // still goes to the failure path.
            if (status.isSuccess() && appConfig != null) {
                onConnected(appConfig)
            } else {
                onConnectionFailed(status)
            }
        }
    }

    fun checkForKoinLogger() {
        core.launchTask {
            logger.d("Checking Koin Logger ...")
            // Polls every 10 ms and waits, with no limit, until a global Koin context has been
            // started.
            while (KoinPlatformTools.defaultContext().getOrNull() == null) {
                delay(10)
            }
            val koin = KoinPlatformTools.defaultContext().getOrNull()
            if (koin != null) {
                // Wraps the current Koin logger only when it isn't already an EllarixKoinLogger,
                // so repeated calls don't nest wrappers.
                if (koin.logger !is EllarixKoinLogger) {
                    logger.w("Installing Analytics Koin Logger. Use 'analyticsLogger()' in your Koin configuration to avoid this message.")
                    koin.setupLogger(EllarixKoinLogger(koin.logger, this@EllarixService))
                }
            }
        }
    }

    private fun onConnectionFailed(status: HttpStatusCode) {
        // Only a 403 marks the forbidden state; other failures just close the scheduler.
        if (status == HttpStatusCode.Forbidden){
            localDataManager.isNowForbidden()
        }
        logger.w("Couldn't connect - Shutdown client ...")
        core.close()
    }

    private suspend fun onConnected(appConfig: AppConfig) {
        val newRefreshTime = getRefreshRate(appConfig)
        logger.d("refresh_rate=$newRefreshTime")
        config.refreshRate = newRefreshTime
        logger.i("Client[sessionId='${config.sessionId}'] is connected!")
        // Saved events from an earlier run are resent only after the scheduler has started with
        // the new rate.
        core.start(newRefreshTime)
        sendLastSavedEvents()
    }

    private suspend fun sendLastSavedEvents() {
        // Returns at once when nothing was saved.
        val (lastSession, lastEvents) = localDataManager.getLastEvents() ?: return
        logger.w("Send previous data for ${lastSession.id}")
        // Re-registers the old session first; if that fails, the saved events stay stored.
        val (status, _) = client.connectWithAppToken(lastSession)
        if (!status.isSuccess()) {
            return
        }
        val (sendStatus, _) = client.sendEvents(lastEvents, lastSession.id)
        if (sendStatus.isSuccess()) {
            // Stored events are cleared only after a successful send, so a failed send keeps them
            // for a later connect.
            localDataManager.clearLastEvents()
        }
    }

    /**
     * With remote 60000: forceRefresh true gives 60000; false with a local 30000 gives 30000;
     * false with a local null gives 60000.
     */
    private fun getRefreshRate(appConfig: AppConfig): Long {
        val remoteRefreshRate = appConfig.refreshRate
        return if (appConfig.forceRefresh) {
            remoteRefreshRate
        } else {
            config.refreshRate ?: remoteRefreshRate
        }
    }

    internal fun sendKoinEvent(level: EventLevel, msg: String, threadName : String) {
        core.enqueueEvent(eventFactory.buildKoinEvent(level,msg,threadName))
    }

    internal fun sendProperties(properties: Map<String, String>, threadName: String) {
        val events = eventFactory.buildProperties(properties, threadName)
        events.forEach { event ->
            core.enqueueEvent(event)
        }
    }

    /**
     * Runs on the scheduler, so the user id is stored asynchronously.
     */
    internal fun saveUserId(userId: String) {
        core.launchTask {
            logger.d("userId: $userId")
            localDataManager.setUserID(userId)
        }
    }

    internal fun sendLog(message: String, threadName: String) {
        logger.d("log: $message")
        core.enqueueEvent(eventFactory.buildLog(message, threadName))
    }

    internal fun createIssue(issueName : String, description: String = "") {
        logger.d("- issue - '$issueName'")
        core.enqueueEvent(eventFactory.buildIssue(issueName, description))
    }

    internal fun sendTrace(
        tag: String,
        threadName: String,
        stackTrace: String? = null,
        timeInMillis: Double
    ) {
        logger.d("trace:'$tag' - time: $timeInMillis ms")
        core.enqueueEvent(eventFactory.buildTrace(tag, threadName, stackTrace, timeInMillis))
    }

    fun sendAndroidEvent(action: EventAction, name: String) {
        core.enqueueEvent(eventFactory.buildAndroidEvent(action,name))
    }

    /**
     * Runs on the calling thread rather than through launchTask, and stores events directly.
     */
    fun saveOnError(threadName: String, content: String) {
        logger.w("Save error details ...")
        val errorEvent = eventFactory.buildError(threadName, content)
        // Takes the scheduler's current events and appends the error event last.
        val lastEvents = core.getLastEvents() + errorEvent
        // Throws IllegalStateException when there is no session, so nothing is saved.
        val session = config.session ?: error("No session id for client in saveOnError")
        localDataManager.saveLastEvents(session, lastEvents)
    }
}
