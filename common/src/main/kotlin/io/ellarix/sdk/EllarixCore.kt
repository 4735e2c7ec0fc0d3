package io.ellarix.sdk

import co.touchlab.stately.concurrency.AtomicBoolean
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.AppState
import io.ellarix.sdk.config.Config
import io.ellarix.sdk.config.ConsentState
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.config.KeyConfig
import io.ellarix.sdk.config.isStagingSite
import io.ellarix.sdk.config.resolveEnvironmentForConfiguredSite
import io.ellarix.sdk.core.CoreScheduler
import io.ellarix.sdk.core.EllarixService
import io.ellarix.sdk.core.LocalDataManager
import io.ellarix.sdk.core.ReportScheduler
import io.ellarix.sdk.core.StartupMarkBuffer
import io.ellarix.sdk.core.purgeNativeCrashFiles
import io.ellarix.sdk.core.throwIfFatal
import io.ellarix.sdk.data.Properties
import io.ellarix.sdk.di.coreModule
import io.ellarix.sdk.http.HttpEngine
import io.ellarix.sdk.logger.InternalLogger
import io.ellarix.sdk.multiplatform.DeviceTools
import io.ellarix.sdk.multiplatform.KMPTools
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.TimeSource
import kotlin.time.TimedValue
import kotlinx.serialization.json.Json
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

/**
 * KMP Ellarix Core
 */
abstract class EllarixCore {

    // --- Internals -------------------------------------------

    @EllarixInternalApi
    val koinSDKInstance : Koin = koinApplication { modules(coreModule()) }.koin

    /**
     * Resolved from the SDK's own Koin instance on first access, not from the app's Koin.
     */
    @EllarixInternalApi
    val service : EllarixService by koinSDKInstance.inject()
    @EllarixInternalApi
    val core : CoreScheduler by koinSDKInstance.inject()
    @EllarixInternalApi
    val logger : InternalLogger by koinSDKInstance.inject()
    internal val config : InternalConfig by koinSDKInstance.inject()
    internal val report : ReportScheduler by koinSDKInstance.inject()
    internal val localDataManager : LocalDataManager by koinSDKInstance.inject()

    /**
     * Exposes the inner [InternalConfig] for `@EllarixInternalApi` SDK-internal consumers.
     * App code must not depend on this — it remains opt-in via `@OptIn(EllarixInternalApi::class)`.
     */
    @EllarixInternalApi
    val internalConfig: InternalConfig
        get() = config

    /**
     * Register a callback invoked during [close] (e.g. addon cleanup).
     */
    @EllarixInternalApi
    fun addCloseCallback(callback: () -> Unit) {
        closeCallbacksLock.withLock { closeCallbacks += callback }
    }

    @EllarixInternalApi
    val currentService : EllarixService
        get() = service

    // --- Check ------------------------------

    @Volatile
    protected var isHttpEngineSetup = false

    /**
     * Optional platform-level cleanup hook.
     *
     * Called once during [close], AFTER all [closeCallbacks] have run and BEFORE Koin teardown.
     */
    @Volatile
    internal var onPlatformCleanup: (() -> Unit)? = null

    /**
     * Volatile because it is read outside consentLock.
     */
    @Volatile
    internal var isConsentBootRecoveryComplete: Boolean = false

    internal val autoInstallLifecycleGuard = AtomicBoolean(false)

    /**
     * Post-init guard so repeated connect calls do not re-run the connection.
     */
    internal val connectGuard = AtomicBoolean(false)

    // --- Addons ~------------------

    /**
     * Callbacks invoked on [close] for addon cleanup.
     * Thread-safe via lock.
     */
    private val closeCallbacksLock = ReentrantLock()
    /**
     * Guarded by closeCallbacksLock; close drains it in bounded passes.
     */
    private val closeCallbacks = mutableListOf<() -> Unit>()
    /**
     * Serializes consent transitions, boot recovery, forgetMe and setUserId.
     */
    private val consentLock = ReentrantLock()
    // --- CoreSetup ------------------------

    @EllarixInternalApi
    val keyConfig =  KeyConfig()

    internal fun loadModule(module : Module){
        this.koinSDKInstance.loadModules(listOf(module))
    }

    @Deprecated(
        message = "Use the Ellarix Gradle plugin's generated monitoring() instead: monitoring {} inside startKoin {} for Koin apps, or monitoring(version) for non-Koin apps. KMP Android application modules also get monitoring(application) from androidMain.",
        level = DeprecationLevel.WARNING,
    )
    fun setup(apiToken: String, version: String = "1.0"): EllarixCore {
        keyConfig.apiKey = apiToken
        keyConfig.version = version
        config.apiTokenSession = DeviceTools.getAppTokenSession(apiToken, version).also { session ->
            keyConfig.versionCode?.let { session.withVersionCode(it) }
        }
        return this
    }

    /**
     * READ keyConfig and setup InternalConfig with API Token Session
     */
    @EllarixInternalApi
    fun setupWithConfig(): EllarixCore {
        // isNullOrEmpty also rejects an empty string, before any session is built.
        if (keyConfig.apiKey.isNullOrEmpty()) throw IllegalStateException(
            buildString {
                appendLine("[Ellarix] API Key not found.")
                appendLine()
                appendLine("The SDK could not find a valid API key. This typically happens when:")
                appendLine("  - ellarix.json is missing or has an empty apiKey field")
                appendLine("  - The Ellarix Gradle plugin did not run (generated config not loaded)")
                appendLine("  - Manual setApiKey() was not called before analytics initialization")
                appendLine()
                appendLine("Solutions:")
                appendLine("  1. Ensure ellarix.json exists with a valid apiKey in your project")
                appendLine("  2. Download ellarix.json from: https://console.sdk-vendor.example/")
                appendLine("  3. Verify the Ellarix Gradle plugin is applied and build ran successfully")
                appendLine("  4. For CI/CD: Set ELLARIX_API_KEY environment variable")
                appendLine()
                append("Documentation: https://docs.sdk-vendor.example/setup")
            }
        )
        if (keyConfig.version.isNullOrEmpty()) throw IllegalStateException(
            buildString {
                appendLine("[Ellarix] Version not found.")
                appendLine()
                appendLine("The SDK could not determine the application version. This typically happens when:")
                appendLine("  - ellarix.json is missing the version field")
                appendLine("  - The Ellarix Gradle plugin did not run")
                appendLine("  - Manual setVersion() was not called")
                appendLine()
                appendLine("Solutions:")
                appendLine("  1. Ensure your build.gradle.kts has versionName configured")
                appendLine("  2. Verify the Ellarix Gradle plugin is applied")
                appendLine("  3. Or call setVersion() manually before analytics initialization")
                appendLine()
                append("Documentation: https://docs.sdk-vendor.example/setup")
            }
        )
        config.apiTokenSession =
            DeviceTools.getAppTokenSession(
                keyConfig.apiKey ?: error("apiKey missing after guard"),
                keyConfig.version ?: error("version missing after guard")
            ).also { session ->
                keyConfig.versionCode?.let { session.withVersionCode(it) }
            }
        return this
    }

    @Deprecated(
        message = "Use the Ellarix Gradle plugin's generated monitoring() instead: monitoring {} inside startKoin {} for Koin apps, or monitoring(version) for non-Koin apps. KMP Android application modules also get monitoring(application) from androidMain.",
        level = DeprecationLevel.ERROR,
    )
    /**
     * Accepts its arguments and does nothing; deprecated at ERROR level.
     */
    fun setupAndConnect(appKey: String, versionName: String, environment: Environment = Environment.Prod, attachKoinLogger: Boolean): EllarixCore{
        // Deliberate no-op.
        return this
    }

    abstract fun connect(): EllarixCore

    /**
     * Internal database connection
     */
    @EllarixInternalApi
    fun doConnect(): EllarixCore {
        // Run consent boot-recovery before connecting.
        try {
            // Runs before the engine check so consent state is decided even if connect then
            // throws.
            applyConsentBootRecovery()
        } catch (t: Throwable) {
            throwIfFatal(t)
            // A boot-recovery failure is logged and connect continues.
            logger.d("[EllarixSDK] Consent boot-recovery failed: $t")
        }
        // Install the platform process-lifecycle observer.
        try {
            autoInstallPlatformLifecycle()
        } catch (t: Throwable) {
            throwIfFatal(t)
            logger.e("[EllarixSDK] Platform lifecycle auto-install failed", t)
        }
        // Deliberately outside any try block, so a missing engine reaches the caller on every
        // doConnect call.
        if(!isHttpEngineSetup) throw IllegalStateException("http engine not setup. Please use setHttpEngine() to register your Client engine.")
        // Resolve environment from configured site if not explicitly set
        if(config.environment == null) config.environment = resolveEnvironmentForConfiguredSite(EllarixConfigRegistry.configuredSite)
        // Registry flags can only switch these logs on, never off.
        if(EllarixConfigRegistry.useDebugLogs) config.useDebugLogs = true
        if(EllarixConfigRegistry.verboseHttpLogs) config.verboseHttpLogs = true
        // Everything above this guard runs on every call, including boot recovery and the engine
        // check. Only the first caller past it prepares a session and connects.
        if(!connectGuard.compareAndSet(false, true)){
            return this
        }

        // Must precede the mark drain, so buffered marks are sent with this session's id.
        prepareAppSession()

        // Flush startup marks buffered before the session was prepared.
        StartupMarkBuffer.drainTo(service, config.consentState)

        logger.i("Ellarix SDK version ${SDK.version}")
        logger.d("Environment: ${config.environment ?: "default"}")
        // Only the first 12 characters of the token are logged.
        logger.d("Api Token: ${config.apiTokenSession?.apiToken?.take(API_TOKEN_LOG_PREFIX_LENGTH) ?: "none"}...")
        logger.d("App Version: ${config.apiTokenSession?.version ?: "unknown"}")

        launchConnectWithGuardRelease()

        return this
    }

    private fun launchConnectWithGuardRelease() {
        // Captured before launch. A completion from an older attempt must not release the guard
        // once a newer session has been prepared, for example after a revoke and re-grant.
        val launchedSessionId = config.sessionId
        service.connectWithAppToken().invokeOnCompletion {
            // Releases the guard only when the connection did not leave the session active (null
            // or false) and the session is unchanged. This lets a later doConnect or re-grant
            // retry.
            if (config.isSessionActive != true && config.sessionId == launchedSessionId) {
                connectGuard.value = false
            }
        }
    }

    private fun reconnectPreparedSessionAfterConsentGrant() {
        // A no-op until doConnect has prepared a session. A grant before connect leaves the
        // connection to doConnect.
        if (!isHttpEngineSetup || config.apiTokenSession == null || config.session == null) {
            return
        }
        // Flushes marks before the guard check, so they go out even when a connection is already
        // in flight.
        StartupMarkBuffer.drainTo(service, config.consentState)
        if (!connectGuard.compareAndSet(false, true)) {
            return
        }
        launchConnectWithGuardRelease()
    }

    // --- SetUp -----------------------

    /***
     * Set the Environment Mode for the SDK Connection.
     */
    fun setEnvironment(environment : Environment) : EllarixCore
    {
        config.environment =  environment
        checkEnvironmentMismatch(environment)
        return this
    }

    /**
     * Internal check: warn if runtime environment doesn't match the site configured in Gradle.
     */
    private fun checkEnvironmentMismatch(environment: Environment) {
        val configuredSite = EllarixConfigRegistry.configuredSite
        if (configuredSite.isNullOrEmpty()) {
            // Site not configured in Gradle — everything defaults to production
            if (environment != Environment.Prod) {
                // Only warns; the environment that was passed is kept.
                logger.w("[Ellarix] Environment mismatch detected: Gradle site not configured (defaults to production), " +
                    "but runtime environment is $environment. dSYM/mapping uploads will go to production " +
                    "while SDK connects to $environment. Fix: ellarix { site = \"${environment.url}\" }")
            }
            return
        }

        // Only staging versus non-staging is compared, so two different production sites never
        // warn.
        val isGradleStaging = isStagingSite(configuredSite)
        val isRuntimeStaging = environment is Environment.Staging

        if (isGradleStaging != isRuntimeStaging) {
            val gradleEnv = if (isGradleStaging) "staging" else "production"
            val runtimeEnv = if (isRuntimeStaging) "staging" else "production"
            logger.w("[Ellarix] Environment mismatch: Gradle site='$configuredSite' ($gradleEnv), " +
                "runtime environment=$environment ($runtimeEnv). dSYM/mapping uploads may fail with 'invalid-api-key'. " +
                "Fix: ellarix { site = \"${environment.url}\" }")
        }
    }

    /**
     * Attach app LOG for Koin DI
     */
    fun attachDefaultKoin() : EllarixCore{
        service.checkForDefaultKoinLogger()
        return this
    }

    /**
     * Attach app LOG for Koin DI — renamed to [attachDefaultKoin].
     */
    @Deprecated(
        message = "renamed to attachDefaultKoin()",
        replaceWith = ReplaceWith("attachDefaultKoin()"),
    )
    fun attachKoinLogger() : EllarixCore{
        return attachDefaultKoin()
    }

    /**
     * Configure the tracking using Lambda.
     * The tracking refresh cannot be set under 15 seconds.
     */
    fun onConfig(onConfig: Config.() -> Unit ) : EllarixCore{
        onConfig(config)
        // Enforce MIN 15 seconds of Tracking Refresh
        config.refreshRate?.let { if (it <= MIN_REFRESH_RATE_MS) config.refreshRate = MIN_REFRESH_RATE_MS }
        return this
    }

    /**
     * Define Custom HTTP Engine provider to use
     */
    fun setHttpEngine(engine: HttpEngine): EllarixCore {
        engine.logger = logger
        engine.internalConfig = config
        engine.json = Json
        // The engine is declared before onInit, and allowOverride lets a later call replace it.
        koinSDKInstance.declare(engine, allowOverride = true)
        try {
            engine.onInit()
        } catch (e: Exception) {
            logger.e("[Init] HttpEngine.onInit() failed: ${e::class.simpleName ?: "Unknown"}: $e", e)
            throw e
        }
        // Set only after onInit returns. A failing engine leaves this flag unchanged.
        isHttpEngineSetup = true
        return this
    }

    @Deprecated(
        message = "Configure the API key via ellarix.json + the Ellarix Gradle plugin (generated monitoring()/analytics()) instead of calling setApiKey() at runtime. See https://docs.sdk-vendor.example/setup#ellarix-json",
        level = DeprecationLevel.WARNING,
    )
    fun setApiKey(apiKey: String): EllarixCore {
        keyConfig.apiKey = apiKey
        return this
    }

    /**
     * Define the application version used for Ellarix tracking.
     */
    fun setVersion(version: String): EllarixCore {
        keyConfig.version = version
        return this
    }

    /**
     * Define the application version code. Must be positive; also applied to the current
     * API token session, if any.
     */
    fun setVersionCode(versionCode: Long): EllarixCore {
        // Zero or a negative value throws IllegalArgumentException.
        require(versionCode > 0) { "versionCode must be positive" }
        keyConfig.versionCode = versionCode
        // Patches a session that already exists. setupWithConfig applies the code to sessions
        // built later.
        config.apiTokenSession?.withVersionCode(versionCode)
        return this
    }

    /**
     * Set a debug-build marker.
     */
    fun setDebugBuild(debug: Boolean?): EllarixCore {
        EllarixConfigRegistry.setDebugMode(debug)
        return this
    }


    /**
     * Prepare the session information like SessionId and SessionInfo
     */
    protected fun prepareAppSession() {

        val sessionId = KMPTools.getUUID()
        config.sessionId = sessionId

        // Null when no API token session was set up.
        config.session = config.apiTokenSession?.toSessionInfo(sessionId, config.refreshRate ?: MIN_REFRESH_RATE_MS)

    }

    // --- Application APIS -------------------------

    /**
     * Send a log (String)
     */
    fun log(message : String){
        try {
            service.sendLog(message, KMPTools.getThreadName())
        } catch (t: Throwable) {
            throwIfFatal(t)
            logger.e("Error logging message for Ellarix", t)
        }
    }

    /**
     * Send a throwable (Throwable)
     */
    fun logError(message : String,  error: Throwable){
        try {
            service.sendLog("$message\n${error.stackTraceToString().split("\n").joinToString("\n")}", KMPTools.getThreadName())
        } catch (ex: Throwable) {
            throwIfFatal(ex)
            logger.e("Error logging throwable for Ellarix", ex)
        }
    }

    /**
     * Send a throwable (Throwable) — renamed to [logError].
     */
    @Deprecated(
        message = "Renamed to logError()",
        replaceWith = ReplaceWith("logError(message, error)"),
    )
    fun log(message : String,  error: Throwable){
        try {
            service.sendLog("$message\n${error.stackTraceToString().split("\n").joinToString("\n")}", KMPTools.getThreadName())
        } catch (ex: Throwable) {
            throwIfFatal(ex)
            logger.e("Error logging throwable for Ellarix", ex)
        }
    }

    /**
     * Emit a timing mark.
     *
     * @param label stable mark identifier, e.g. "app-open-to-first-render".
     * @param track logical timeline, e.g. "startup", "navigation".
     */
    fun mark(label: String, track: String = DEFAULT_MARK_TRACK) {
        val where = "EllarixCore.mark"
        try {
            // Labels and tracks are trimmed before the blank check, and truncated to 200
            // characters after it.
            val safeLabel = label.trim()
            val safeTrack = track.trim()
            if (safeLabel.isEmpty() || safeTrack.isEmpty()) {
                logger.d("[EllarixSDK] Ignoring blank mark label/track")
                return
            }
            service.sendMark(
                label = safeLabel.take(MAX_MARK_FIELD_LENGTH),
                track = safeTrack.take(MAX_MARK_FIELD_LENGTH),
                threadName = KMPTools.getThreadName()
            )
        } catch (t: Throwable) {
            throwIfFatal(t)
            logger.d("[Boundary:$where] contained ${t::class.simpleName ?: "Throwable"}: ${t.message ?: ""}")
        }
    }

    private fun captureStackTraceOrNull(stacktrace : Boolean) : String?{
        if(!stacktrace) return null
        // Skips the first SDK_TRACE_FRAME_COUNT lines and keeps up to MAX_TRACE_DEPTH. From a
        // 30-line trace that is lines 4 to 23. An empty result becomes null.
        return KMPTools.getThreadStackTrace().lines()
            .drop(SDK_TRACE_FRAME_COUNT)
            .take(MAX_TRACE_DEPTH)
            .joinToString("\n")
            .ifEmpty { null }
    }

    /**
     * Trace the time consumption of a block of code
     */
    fun <T : Any> trace(tag : String, stacktrace: Boolean = false, code : () -> T) : T{
        var elapsedAndResult : TimedValue<T>? = null
        return try{
            val threadName = KMPTools.getThreadName()
            val timeMark = TimeSource.Monotonic.markNow()
            val result = code()
            elapsedAndResult = TimedValue(result, timeMark.elapsedNow())
            val stack = captureStackTraceOrNull(stacktrace)
            // Dividing by a Double gives fractional milliseconds. For example, 1_500_000 ns gives
            // 1.5.
            val durationMs = elapsedAndResult.duration.inWholeNanoseconds / NANOS_PER_MS
            service.sendTrace(tag = tag, threadName = threadName, stackTrace = stack, timeInMillis = durationMs)
            elapsedAndResult.value
        }catch (t: Throwable){
            throwIfFatal(t)
            logger.e("Error - couldn't trace '$tag'", t)
            // If code() threw, no result exists and the original error is rethrown. If only
            // reporting failed, the block's result is still returned.
            elapsedAndResult?.value ?: throw t
        }
    }

    /**
     * Same as trace but for suspended code
     */
    suspend fun <T : Any> suspendTrace(tag : String, stacktrace: Boolean = false, code : suspend () -> T) : T{
        // NOTHING marks that the block has not produced a value yet
        var tracedResult : Any? = NOTHING
        try {
            val threadName = KMPTools.getThreadName()
            val timeMark = TimeSource.Monotonic.markNow()
            val result = code()
            tracedResult = result
            val durationMs = timeMark.elapsedNow().inWholeNanoseconds / NANOS_PER_MS
            val stack = captureStackTraceOrNull(stacktrace)
            service.sendTrace(tag = tag, threadName = threadName, stackTrace = stack, timeInMillis = durationMs)
            return result
        }catch (t: Throwable){
            throwIfFatal(t)
            logger.e("Error - couldn't trace '$tag'", t)
            @Suppress("UNCHECKED_CAST")
            if (tracedResult !== NOTHING) return tracedResult as T
            throw t
        }
    }

    /**
     * Also lets's you use a Ellarix Trace on lazy{}
     *
     * Example : val myExpensiveExternalSystem by lazyTrace("myExpensiveExternalSystem"){ "Toto" }
     */
    fun <T : Any> lazyTrace(tag : String, stacktrace: Boolean = false, code : () -> T) : Lazy<T>{
        return lazy { trace(tag, stacktrace, code) }
    }

    /**
     * Set properties for filtering or statistics
     */
    fun <V : Any> setProperties(vararg values : Pair<String, V>){
        try {
            // An empty call sends nothing. If every value is filtered out, an empty map is still
            // sent.
            if (values.isNotEmpty()) {
                service.sendProperties(
                    values.mapNotNull { (k,v)->
                        val strV = v.toString()
                        // Values that are empty or longer than 256 characters are dropped
                        // silently; keys are not checked. With duplicate keys, toMap keeps the
                        // last.
                        if(strV.isNotEmpty() && strV.length <= MAX_PROPERTY_VALUE_LENGTH){
                            k to strV
                        }else{
                            null
                        }
                    }.toMap(),
                    KMPTools.getThreadName()
                )
            }
        } catch (t: Throwable) {
            throwIfFatal(t)
            logger.e("Error setting properties for Ellarix", t)
        }
    }

    /**
     * Set the UserId for filtering or statistics
     */
    fun setUserId(userId : String){
        try {
            // Rejects empty ids and ids longer than 256 characters.
            if (userId.isEmpty() || userId.length > MAX_PROPERTY_VALUE_LENGTH) {
                logger.e("userId '$userId' is null or too long")
                return
            }
            // Validation runs before queueing, so an invalid id is never queued.
            if (!isConsentBootRecoveryComplete) {
                enqueuePreBootAction(PendingPreBootAction.SetUserId(userId))
                return
            }
                consentLock.withLock {
                    when (config.consentState) {
                        ConsentState.DISABLED, ConsentState.GRANTED -> {
                            service.saveUserId(userId)
                        service.sendProperties(mapOf(Properties.USER_ID to userId), KMPTools.getThreadName())
                    }
                    ConsentState.PENDING -> {
                        // Only the latest id is kept while PENDING; it is sent on the transition
                        // to GRANTED.
                        config.pendingUserId = userId
                        logger.d("[Consent] setUserId buffered under PENDING — drained on GRANTED")
                    }
                    ConsentState.NOT_GRANTED -> {
                        logger.d("[Consent] setUserId ignored under NOT_GRANTED")
                    }
                }
            }
        } catch (t: Throwable) {
            throwIfFatal(t)
            logger.e("Error saving userId for Ellarix", t)
        }
    }

    /**
     * Manually report app lifecycle state to the scheduler.
     */
    fun reportAppState(state: EllarixAppState) {
        try {
            val transition = when (state) {
                EllarixAppState.FOREGROUND -> AppState.Value.FOREGROUND
                EllarixAppState.BACKGROUND -> AppState.Value.BACKGROUND
            }
            // Recorded before the scheduler is resumed or paused.
            service.sendAppStateTransition(transition, "manual")
            when (state) {
                EllarixAppState.FOREGROUND -> {
                    core.resume()
                    // Resumes the scheduler before nudging the connect loop.
                    service.nudgeConnectLoop()
                }
                EllarixAppState.BACKGROUND -> {
                    core.sendLastEventsAndPause()
                }
            }
        } catch (t: Throwable) {
            throwIfFatal(t)
            logger.e("Error reporting app state for Ellarix", t)
        }
    }

    /**
     * Returns the current consent as the terminal [EllarixConsent] enum, or `null` when no
     * terminal consent has been recorded yet (DISABLED and PENDING both map to `null`). Use this
     * for app-side UI gating where the binary GRANTED / NOT_GRANTED matters and the pre-decision
     * PENDING state is irrelevant.
     */
    val consent: EllarixConsent?
        get() = when (config.consentState) {
            ConsentState.GRANTED -> EllarixConsent.GRANTED
            ConsentState.NOT_GRANTED -> EllarixConsent.NOT_GRANTED
            // Both non-terminal states map to null.
            ConsentState.PENDING,
            ConsentState.DISABLED -> null
        }

    /**
     * Whether the host app opted into the consent gate.
     *
     * `true` => on a fresh install the SDK starts in `PENDING` until the host calls [setConsent];
     * `false` => the gate is `DISABLED`.
     */
    val isConsentRequired: Boolean
        get() = config.consentRequired

    /**
     * Set the consent decision. Only [EllarixConsent.GRANTED] / [EllarixConsent.NOT_GRANTED]
     * are accepted at this API surface.
     *
     * Same-state calls are no-ops; calls made before consent boot recovery completes are queued.
     */
    fun setConsent(consent: EllarixConsent) {
        val where = "EllarixCore.setConsent"
        try {
            // Queued calls are applied when boot recovery drains the queue.
            if (!isConsentBootRecoveryComplete) {
                enqueuePreBootAction(PendingPreBootAction.SetConsent(consent))
                return
            }
            val target = when (consent) {
                EllarixConsent.GRANTED -> ConsentState.GRANTED
                EllarixConsent.NOT_GRANTED -> ConsentState.NOT_GRANTED
            }
            consentLock.withLock {
            val current = config.consentState
            when {
                // DISABLED is checked first, so no decision is applied while the gate is off.
                current == ConsentState.DISABLED -> {
                    logger.i("[Consent] ignored: consent gate is off (consentRequired=false)")
                }
                // A repeated decision is a no-op, so applyGranted and applyNotGranted only ever
                // see a real transition.
                current == target -> {
                    logger.d("[Consent] same-state $current — no-op")
                }
                target == ConsentState.GRANTED -> applyGranted(current)
                target == ConsentState.NOT_GRANTED -> applyNotGranted(current)
            }
            }
        } catch (t: Throwable) {
            throwIfFatal(t)
            logger.d("[Boundary:$where] contained ${t::class.simpleName ?: "Throwable"}: ${t.message ?: ""}")
        }
    }

    /**
     * Persists GRANTED first, so boot recovery restores GRANTED even if a later step throws.
     */
    private fun applyGranted(current: ConsentState) {
        localDataManager.saveConsentState(ConsentState.GRANTED)
        if (current == ConsentState.PENDING) {
            // Only data gathered under PENDING is promoted here, replacing legacy data. Boot
            // recovery promotes without replacing it.
            localDataManager.promoteConsentAwareDataToLegacy(replaceLegacy = true)
        }
        config.consentState = ConsentState.GRANTED
        report.resume()
        core.resume()
        if (current == ConsentState.NOT_GRANTED) {
            // Revocation cleared the session, so a new session id is prepared before reconnecting.
            prepareAppSession()
            reconnectPreparedSessionAfterConsentGrant()
        } else if (current == ConsentState.PENDING) {
            reconnectPreparedSessionAfterConsentGrant()
        }
        if (current == ConsentState.PENDING) {
            config.pendingUserId?.let { bufferedId ->
                config.pendingUserId = null
                service.saveUserId(bufferedId)
                service.sendProperties(mapOf(Properties.USER_ID to bufferedId), KMPTools.getThreadName())
            }
        }
        logger.d("[Consent] transition $current → GRANTED")
    }

    private fun applyNotGranted(current: ConsentState) {
        // NOT_GRANTED is persisted before wiping. If the process dies mid-wipe, boot recovery
        // repeats the purge and clear.
        consentCleanupStep("setConsent(NOT_GRANTED)", "persist NOT_GRANTED") {
            localDataManager.saveConsentState(ConsentState.NOT_GRANTED)
        }
        // Set outside a cleanup step, so a failure here aborts the remaining wipe steps.
        config.consentState = ConsentState.NOT_GRANTED
        // Each step is isolated, so one failing step does not stop the later wipes.
        consentCleanupStep("setConsent(NOT_GRANTED)", "cancel in-flight crash uploads") {
            report.cancelInFlightAndPause()
        }
        consentCleanupStep("setConsent(NOT_GRANTED)", "wipe actor buffer") {
            core.wipeAndReset()
        }
        consentCleanupStep("setConsent(NOT_GRANTED)", "clearAllExceptConsent") {
            localDataManager.clearAllExceptConsent()
        }
        consentCleanupStep("setConsent(NOT_GRANTED)", "purgeNativeCrashFiles") {
            purgeNativeCrashFiles()
        }
        consentCleanupStep("setConsent(NOT_GRANTED)", "clear session connection state") {
            clearRevokedSessionState()
        }
        consentCleanupStep("setConsent(NOT_GRANTED)", "clear pendingUserId") {
            config.pendingUserId = null
        }
        consentCleanupStep("setConsent(NOT_GRANTED)", "clear startup mark buffer") {
            StartupMarkBuffer.clear()
        }
        logger.d("[Consent] transition $current → NOT_GRANTED")
    }

    /**
     * Boot-phase consent state recovery.
     *
     * Decides the runtime consentState from the persisted consentState and the runtime
     * consentRequired:
     *
     *  - persisted = null (fresh install or cleared):
     *      required=true → PENDING, persisted.
     *      required=false → DISABLED, not persisted.
     *  - persisted = DISABLED → runtime DISABLED, logged as a warning.
     *  - persisted = GRANTED → promote consent-aware data, restore GRANTED.
     *  - persisted = PENDING → PENDING if required, DISABLED otherwise.
     *  - persisted = NOT_GRANTED → purge native crash files, clear all local data except
     *    the consent, clear the startup mark buffer.
     *  - Failure → NOT_GRANTED if required and already revoked, otherwise `PENDING` if
     *    required, `DISABLED` otherwise.
     *
     * Afterwards, actions queued before boot recovery are drained.
     */
    internal fun applyConsentBootRecovery() {
        consentLock.withLock {
            try {
                val persisted = localDataManager.getConsentState()
                val required = config.consentRequired
                when (persisted) {
                    null -> {
                        if (required) {
                            config.consentState = ConsentState.PENDING
                            localDataManager.saveConsentState(ConsentState.PENDING)
                            logger.d("[Consent] boot-recovery: fresh install + required=true → PENDING persisted")
                        } else {
                            config.consentState = ConsentState.DISABLED
                            logger.d("[Consent] boot-recovery: fresh install + required=false → DISABLED (build-time)")
                        }
                    }
                    ConsentState.DISABLED -> {
                        config.consentState = ConsentState.DISABLED
                        logger.w("[Consent] boot-recovery: persisted DISABLED on disk — treating as runtime DISABLED")
                    }
                    ConsentState.GRANTED -> {
                        localDataManager.promoteConsentAwareDataToLegacy(replaceLegacy = false)
                        config.consentState = ConsentState.GRANTED
                        logger.d("[Consent] boot-recovery: persisted GRANTED — restored")
                    }
                    ConsentState.PENDING -> {
                        config.consentState = if (required) ConsentState.PENDING else ConsentState.DISABLED
                        logger.d(
                            "[Consent] boot-recovery: persisted PENDING — runtime ${config.consentState} (required=$required)",
                        )
                    }
                    ConsentState.NOT_GRANTED -> {
                        config.consentState = ConsentState.NOT_GRANTED
                        purgeNativeCrashFiles()
                        localDataManager.clearAllExceptConsent()
                        StartupMarkBuffer.clear()
                        logger.d("[Consent] boot-recovery: persisted NOT_GRANTED — purged + wiped")
                    }
                }
            } catch (t: Throwable) {
                throwIfFatal(t)
                // The NOT_GRANTED branch sets the state before purging. A failure mid-wipe
                // therefore still counts as revoked and stays NOT_GRANTED when consent is
                // required.
                val wasAlreadyRevoked = config.consentState == ConsentState.NOT_GRANTED
                config.consentState = when {
                    // When consent is not required, failure always ends as DISABLED, even if
                    // consent had been revoked.
                    config.consentRequired && wasAlreadyRevoked -> ConsentState.NOT_GRANTED
                    config.consentRequired -> ConsentState.PENDING
                    else -> ConsentState.DISABLED
                }
                logger.d("[Consent] boot-recovery failed closed as ${config.consentState}: $t")
            }
            // Later setConsent/setUserId/forgetMe calls are gated on this init completing.
            isConsentBootRecoveryComplete = true
        }
        try {
            // Runs after consentLock is released, so the lock order stays defaultInstanceLock
            // before consentLock. Queued actions now see the completed flag and apply directly
            // instead of re-queueing.
            drainPreBootActionsForBoot(this)
        } catch (t: Throwable) {
            throwIfFatal(t)
            logger.d("[Consent] pre-bootEarly queue drain failed during recovery epilogue: $t")
        }
    }

    /**
     * Local wipe primitive: persists and records NOT_GRANTED, cancels/pauses crash uploads,
     * wipes the event buffer, clears local data except the consent, purges native crash files,
     * clears the session connection state, the pending user id and the startup mark buffer.
     *
     * Queued if called before consent boot recovery completes. Does NOT notify the server.
     */
    fun forgetMe() {
        // Queued before boot. After boot it runs whatever the current state, DISABLED included.
        // Boot recovery then restores NOT_GRANTED even when consent is not required.
        if (!isConsentBootRecoveryComplete) {
            enqueuePreBootAction(PendingPreBootAction.ForgetMe)
            return
        }
        consentLock.withLock {
            consentCleanupStep("forgetMe", "persist NOT_GRANTED") {
                localDataManager.saveConsentState(ConsentState.NOT_GRANTED)
            }
            // Unlike applyNotGranted, a failure flipping the state here does not stop the
            // remaining wipe steps.
            consentCleanupStep("forgetMe", "flip @Volatile consentState") {
                config.consentState = ConsentState.NOT_GRANTED
            }
            consentCleanupStep("forgetMe", "cancel in-flight crash uploads") {
                report.cancelInFlightAndPause()
            }
            consentCleanupStep("forgetMe", "wipe actor buffer") {
                core.wipeAndReset()
            }
            consentCleanupStep("forgetMe", "clearAllExceptConsent") {
                localDataManager.clearAllExceptConsent()
            }
            consentCleanupStep("forgetMe", "purgeNativeCrashFiles") {
                purgeNativeCrashFiles()
            }
            consentCleanupStep("forgetMe", "clear session connection state") {
                clearRevokedSessionState()
            }
            consentCleanupStep("forgetMe", "clear pendingUserId") {
                config.pendingUserId = null
            }
            consentCleanupStep("forgetMe", "clear startup mark buffer") {
                StartupMarkBuffer.clear()
            }
            logger.i("[Consent] forgetMe completed — local wipe persisted, NOT_GRANTED recorded")
        }
    }

    private fun consentCleanupStep(
        caller: String,
        label: String,
        block: () -> Unit,
    ) {
        try {
            block()
        } catch (t: Throwable) {
            throwIfFatal(t)
            logger.d("[Consent] $caller step '$label' failed: ${t::class.simpleName ?: "Throwable"}: $t")
        }
    }

    private fun clearRevokedSessionState() {
        config.session = null
        config.sessionId = null
        config.isSessionActive = false
        // Releasing the guard lets a later doConnect or consent grant start a fresh connection.
        connectGuard.value = false
    }

    /**
     * Create an Issue
     */
    fun createIssue(issueName : String, description : String = ""){
        try {
            // The name must be 1 to 256 characters. The description may be empty but not longer
            // than 256.
            if (issueName.isNotEmpty() && issueName.length <= MAX_PROPERTY_VALUE_LENGTH && description.length <= MAX_PROPERTY_VALUE_LENGTH) {
                service.createIssue(issueName, description)
            } else {
                logger.e("issue name '$issueName' is null or too long")
            }
        } catch (t: Throwable) {
            throwIfFatal(t)
            logger.e("Error creating Ellarix issue", t)
        }
    }

    /**
     * Cleanly close the SDK: invoke addon close callbacks, release platform resources, close Koin.
     *
     * Order matters: [closeCallbacks] (addon flushes) run first so any pending buffers
     * drain before Koin is wiped. [onPlatformCleanup] runs BEFORE [koinSDKInstance.close].
     * After the Koin wipe, [clearDefaultInstance] nulls [DEFAULT_INSTANCE].
     */
    fun close() {
        // Clear the diagnostic sink so a stale InternalLogger cannot enqueue diagnostic
        // envelopes against a closed EllarixCore.
        logger.diagnosticSink = null

        // Call all close callbacks (addon cleanup).
        // Snapshot+drain per pass, so callbacks enqueued mid-iteration run in the next pass.
        // Bounded to defend against pathological self-re-registration; the tail is dropped.
        for (pass in 0 until MAX_CLOSE_CALLBACK_DRAIN_ROUNDS) {
            val snapshot = closeCallbacksLock.withLock {
                val copy = closeCallbacks.toList()
                closeCallbacks.clear()
                copy
            }
            // Later passes still run, but stay empty unless a callback registered another one.
            if (snapshot.isEmpty()) continue
            snapshot.forEach { callback ->
                try {
                    callback()
                } catch (t: Throwable) {
                    logger.e("Error in close callback during close", t)
                }
            }
        }
        // Defensive: guarantee an empty queue on exit and report any dropped callbacks.
        val droppedCallbackCount = closeCallbacksLock.withLock { closeCallbacks.size.also { closeCallbacks.clear() } }
        // Callbacks still queued after MAX_CLOSE_CALLBACK_DRAIN_ROUNDS passes are discarded, not
        // run.
        if (droppedCallbackCount > 0) {
            logger.w(
                "Close callback queue kept refilling during close; dropped $droppedCallbackCount " +
                    "callbacks after $MAX_CLOSE_CALLBACK_DRAIN_ROUNDS drain rounds",
            )
        }

        // Release platform resources BEFORE Koin teardown.
        try {
            // Runs after the close callbacks and before Koin is closed, while injected services
            // still resolve.
            onPlatformCleanup?.invoke()
        } catch (t: Throwable) {
            logger.e("Error in platform cleanup during close", t)
        }
        onPlatformCleanup = null
        autoInstallLifecycleGuard.value = false
        connectGuard.value = false
        // Calls to setConsent, setUserId or forgetMe after close are queued until the next boot
        // recovery.
        isConsentBootRecoveryComplete = false
        StartupMarkBuffer.clear()
        // Resets to DISABLED until the next boot recovery decides the state.
        config.consentState = ConsentState.DISABLED
        config.pendingUserId = null

        try {
            // The service is closed before Koin, while it can still be resolved.
            service.close()
        } catch (t: Throwable) {
            logger.e("Error closing service", t)
        }
        try {
            koinSDKInstance.close()
        } catch (t: Throwable) {
            logger.e("Error closing Koin", t)
        }

        // Clear singleton so a new instance can be created after close
        clearDefaultInstance(this)
    }

    // --- Companion --------------------------------

    companion object{
        /**
         * A private identity sentinel, so no value returned by a traced block can equal it.
         */
        private val NOTHING = Any()
        private const val MIN_REFRESH_RATE_MS = (15 * 1000L)
        private const val NANOS_PER_MS = 1_000_000.0
        const val SDK_TRACE_FRAME_COUNT = 3
        const val MAX_TRACE_DEPTH = 20
        private const val MAX_PROPERTY_VALUE_LENGTH = 256
        private const val DEFAULT_MARK_TRACK = "startup"
        private const val MAX_MARK_FIELD_LENGTH = 200
        private const val API_TOKEN_LOG_PREFIX_LENGTH = 12

        @Volatile
        internal var DEFAULT_INSTANCE : EllarixCore? = null
        /**
         * Lock around DEFAULT_INSTANCE check-then-set so two threads can't race
         * through the nullable assignment.
         */
        private val defaultInstanceLock = ReentrantLock()
        /**
         * Lives in the companion, so the queue is shared by all instances and survives close.
         */
        private val pendingPreBootActions = AtomicReference<List<PendingPreBootAction>>(emptyList())
        /**
         * Caps the pre-boot queue; overflow is compacted rather than growing.
         */
        private const val MAX_PENDING_PRE_BOOT_ACTIONS = 100
        private const val MAX_CLOSE_CALLBACK_DRAIN_ROUNDS = 3

        @EllarixInternalApi
        fun setDefaultInstance(instance : EllarixCore){
            // Overwrites any existing instance unconditionally.
            defaultInstanceLock.withLock { DEFAULT_INSTANCE = instance }
        }

        /**
         * Single-flight accessor: if [DEFAULT_INSTANCE] is already set, return it; otherwise
         * construct via [factory], publish to [DEFAULT_INSTANCE], and return that instance. The
         * factory runs INSIDE `defaultInstanceLock` so two threads racing through the slot can
         * never both invoke it.
         */
        @EllarixInternalApi
        fun getOrCreateDefaultInstance(factory: () -> EllarixCore): EllarixCore =
            DEFAULT_INSTANCE ?: defaultInstanceLock.withLock {
                // Double-checked: the volatile read skips the lock once the instance is set. The
                // factory runs at most once per empty slot.
                DEFAULT_INSTANCE ?: factory().also { DEFAULT_INSTANCE = it }
            }

        /**
         * Nulls [DEFAULT_INSTANCE] only when it currently points at [instance], so a
         * stale close path cannot clobber a singleton created afterwards.
         */
        @EllarixInternalApi
        fun clearDefaultInstance(instance: EllarixCore) {
            defaultInstanceLock.withLock {
                if (DEFAULT_INSTANCE === instance) DEFAULT_INSTANCE = null
            }
        }

        fun getDefaultInstance() : EllarixCore = DEFAULT_INSTANCE ?: throw IllegalStateException("No Default Instance found. Please Setup EllarixSDK")

        /**
         * Nullable lookup without throwing.
         */
        @EllarixInternalApi
        fun getDefaultInstanceOrNull(): EllarixCore? = DEFAULT_INSTANCE

        /**
         * Callers must hold defaultInstanceLock, so boot drains and opportunistic drains never
         * apply actions concurrently.
         */
        private fun drainPreBootActionsLocked(target: EllarixCore) {
            // Loops until the queue is empty, so actions enqueued by other threads during a pass
            // are applied too.
            while (true) {
                // Takes the whole list and leaves an empty one, so each queued action is applied
                // by exactly one drain.
                val actions = atomicGetAndSet(emptyList())
                if (actions.isEmpty()) return
                actions.forEach { action ->
                    try {
                        // A failing action is logged and the rest still run.
                        action.apply(target)
                    } catch (t: Throwable) {
                        throwIfFatal(t)
                        target.logger.d("[Consent] pre-boot action ${action::class.simpleName ?: "PendingPreBootAction"} failed: $t")
                    }
                }
            }
        }

        /**
         * A compareAndSet retry loop that swaps in the replacement and returns the previous list.
         */
        private fun atomicGetAndSet(replacement: List<PendingPreBootAction>): List<PendingPreBootAction> {
            var current: List<PendingPreBootAction>
            do {
                current = pendingPreBootActions.get()
            } while (!pendingPreBootActions.compareAndSet(current, replacement))
            return current
        }

        private fun appendPreBootAction(
            current: List<PendingPreBootAction>,
            action: PendingPreBootAction,
        ): List<PendingPreBootAction> {
            // Returning the same list instance tells enqueuePreBootAction that nothing changed, so
            // it skips the compareAndSet.
            if (current.lastOrNull() == action) return current
            if (current.lastOrNull() is PendingPreBootAction.SetUserId &&
                action is PendingPreBootAction.SetUserId
            ) {
                // Consecutive SetUserId calls collapse to the newest one. Only the last id would
                // win when drained anyway.
                return current.dropLast(1) + action
            }
            if (current.lastOrNull() is PendingPreBootAction.SetConsent &&
                action is PendingPreBootAction.SetConsent
            ) {
                // Consecutive SetConsent calls collapse to the newest decision.
                return current.dropLast(1) + action
            }
            return if (current.size < MAX_PENDING_PRE_BOOT_ACTIONS) {
                current + action
            } else {
                compactPreBootOverflow(current + action)
            }
        }

        private fun compactPreBootOverflow(actions: List<PendingPreBootAction>): List<PendingPreBootAction> {
            val tail = actions.takeLast(MAX_PENDING_PRE_BOOT_ACTIONS)
            val head = actions.take(actions.size - tail.size)
            val preserved = buildList {
                // A dropped ForgetMe is never lost to overflow; only the newest one from the head
                // is kept.
                head.lastOrNull { it == PendingPreBootAction.ForgetMe }?.let(::add)
                // Adds the newest dropped SetConsent, unless the newest dropped consent-related
                // action is the ForgetMe already added. This keeps head order. A SetConsent that
                // came before that ForgetMe is discarded.
                head.lastOrNull { it is PendingPreBootAction.SetConsent || it == PendingPreBootAction.ForgetMe }
                    ?.takeIf { it != lastOrNull() }
                    ?.let(::add)
            }
            // Keeps at most MAX_PENDING_PRE_BOOT_ACTIONS entries. Preserved head actions take the
            // place of the oldest tail entries. Example: 101 actions with a ForgetMe first gives
            // head = [ForgetMe] and tail = the last 100. The result is ForgetMe plus the newest
            // 99, so the size stays 100.
            return if (preserved.isEmpty()) tail else preserved + tail.drop(preserved.size)
        }

        @EllarixInternalApi
        fun drainPreBootActionsForBoot(target: EllarixCore) {
            // Holds defaultInstanceLock while the drained actions take consentLock. That is the
            // same lock order enqueuePreBootAction uses.
            defaultInstanceLock.withLock {
                drainPreBootActionsLocked(target)
            }
        }

        @EllarixInternalApi
        fun enqueuePreBootAction(action: PendingPreBootAction) {
            while (true) {
                val current = pendingPreBootActions.get()
                val updated = appendPreBootAction(current, action)
                // The identity check ends the loop for a no-op append. Otherwise compareAndSet
                // retries until no concurrent enqueue has swapped the list in between.
                if (updated === current || pendingPreBootActions.compareAndSet(current, updated)) {
                    break
                }
            }

            // After boot recovery completes, enqueueing alone is not enough: no later lifecycle call
            // is guaranteed to re-enter this path. Opportunistically drain through DEFAULT_INSTANCE
            // under defaultInstanceLock to preserve singleton safety.
            val booted = DEFAULT_INSTANCE
            // DEFAULT_INSTANCE is read outside the lock. An action queued while boot recovery is
            // still running is left for the drain at the end of applyConsentBootRecovery.
            if (booted != null && booted.isConsentBootRecoveryComplete) {
                defaultInstanceLock.withLock {
                    drainPreBootActionsLocked(booted)
                }
            }
        }

        @EllarixInternalApi
        fun pendingPreBootActionCountForTest(): Int = pendingPreBootActions.get().size

        @EllarixInternalApi
        fun snapshotPendingPreBootActionsForTest(): List<PendingPreBootAction> = pendingPreBootActions.get()

        @EllarixInternalApi
        fun clearPendingPreBootActionsForTest() {
            pendingPreBootActions.set(emptyList())
        }
    }

}
