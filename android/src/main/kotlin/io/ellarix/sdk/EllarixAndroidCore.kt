package io.ellarix.sdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.MainThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.AppState
import io.ellarix.sdk.android.analytics.ActivityAnalytics
import io.ellarix.sdk.android.analytics.CrashReporter
import io.ellarix.sdk.android.di.androidModule
import io.ellarix.sdk.android.security.apiKey
import io.ellarix.sdk.core.throwIfFatal
import kotlin.reflect.KClass

abstract class EllarixAndroidCore : EllarixCore() {
    @MainThread
    fun setup(
        context: Context,
        onConfig: ((EllarixCore) -> Unit)? = null,
    ) = setupAndroidAppAndConnect(
        appContext = context,
        onConfig = onConfig,
    )

    /**
     * Lets callers pass only the context, leaving onConfig at its default.
     */
    @MainThread
    fun setup(
        context: Context,
    ) = setupAndroidAppAndConnect(
        appContext = context,
    )
}

//region withAndroid

/**
 * Install Android platform hooks on this Ellarix instance:
 * declares `Context` in the SDK's Koin instance, loads `androidModule()`,
 * and stands up Activity / Fragment / crash analytics.
 *
 * If a prior platform setup has already been applied to this core
 * instance, the call is a no-op (logged at debug level).
 *
 * Returns `this` for chaining.
 */
@MainThread
fun EllarixCore.withAndroidContext(context: android.content.Context): EllarixCore {
    // A non-null onPlatformCleanup marks this instance as already wired, because every installer
    // below chains its undo step into it. A repeat call therefore adds no second set of callbacks
    // or handlers.
    if (onPlatformCleanup != null) {
        logger.d("[EllarixSDK] withAndroidContext: lifecycle already installed — skipping")
        return this
    }
    installAndroidLifecycle(context)
    return this
}

/**
 * Single-shot bootstrap: declare Android platform, register Activity/
 * ProcessLifecycle hooks, resolve the API key, run `setup()`, and
 * `connect()` — all in one call.
 *
 * Reach for `withAndroidContext(...).setup(key).connect()` only when you
 * need to inject between bootstrap stages.
 */
@MainThread
@EllarixInternalApi
fun EllarixCore.setupAndroidAppAndConnect(
    appContext: Context,
    attachToDefaultKoin: Boolean = true,
    onConfig: ((EllarixCore) -> Unit)? = null
) {
    // Platform hooks are installed synchronously. The caller's lambda,
    // the flavor-driven key override, setup() and connect() then run
    // in a background task, so user-set keyConfig is in place before
    // the override is resolved.
    installAndroidLifecycle(appContext)

    core.launchTask {
        onConfig?.invoke(this@setupAndroidAppAndConnect)

        // Resolve the flavor-driven key override before setup() so it
        // runs with the right key.
        val runtimeFlavor = EllarixConfigSelector.normalizeConstraint(
            detectAndroidBuildConfigStringField(EllarixConfigRegistry.buildConfigPackageName, "FLAVOR")
        )
        val overrideKey = EllarixConfigRegistry.resolveApiKeyOverride(
            keyConfig.apiKey,
            appContext.packageName,
            runtimeFlavor
        )
        if (overrideKey != null) {
            logger.i(
                "[EllarixSDK] Multi-key: using key ***${overrideKey.takeLast(4)} " +
                "for ${appContext.packageName} (flavor=${runtimeFlavor ?: "<none>"})"
            )
            // Written back into keyConfig so the fallback below and any later reader see the
            // override.
            keyConfig.apiKey = overrideKey
        }

        // Explicit config wins. Otherwise the version comes from the app's version name and the
        // key from the Context.
        val resolvedVersion = keyConfig.version ?: appContext.getVersionName()
        val resolvedKey = keyConfig.apiKey ?: appContext.apiKey()

        val configuredCore = setup(resolvedKey, resolvedVersion)

        // This uses the instance returned by setup(), not the receiver.
        if (attachToDefaultKoin) {
            configuredCore.attachDefaultKoin()
        }

        connect()
    }
}

//endregion

//region set Android logger

/**
 * Properly declare Android Context for Ellarix SDK needs and load the Android module
 */
fun EllarixCore.setAndroidLogger(appContext: android.content.Context): EllarixCore {
    declareAndroidContext(appContext)
    loadModule(androidModule())
    return this
}

//endregion

//region Activity Analytics

/**
 * Install process lifecycle, Activity analytics and crash reporting.
 *
 * Skipped if platform hooks are already installed on this instance. When
 * called off the main thread, the process lifecycle observer is registered
 * later on the main looper. Each step's failure is logged and swallowed.
 */
@MainThread
fun EllarixCore.androidAnalytics(application: Context): EllarixCore {
    if (onPlatformCleanup != null) {
        logger.d("[EllarixSDK] androidAnalytics already installed — skipping duplicate registration")
        return this
    }
    // The lifecycle registry only accepts observers on the main thread, so off-main callers defer
    // registration through the main looper. The foreground transition that already happened is
    // then missed.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        try {
            setupProcessLifecycleObserver()
        } catch (e: Exception) {
            e.throwIfFatal()
            logger.e("[EllarixSDK] PLO registration failed", e)
        }
    } else {
        logger.w(
            "[EllarixSDK] androidAnalytics called off Main thread — initial Activity lifecycle events will be incomplete. Ensure setup is called from Application.onCreate() for full coverage."
        )
        val handler = Handler(Looper.getMainLooper())
        val ploRunnable = Runnable {
            // Cleanup already ran: the instance was closed before this posted task executed
            if (onPlatformCleanup == null) {
                return@Runnable
            }
            try {
                setupProcessLifecycleObserver()
            } catch (e: Exception) {
                e.throwIfFatal()
                logger.e("[EllarixSDK] Deferred PLO registration failed", e)
            }
        }
        // This is assigned before posting so the runnable's null check sees a live instance. Later
        // installers chain onto this entry, so cleanup also drops the pending post.
        onPlatformCleanup = {
            handler.removeCallbacks(ploRunnable)
        }
        handler.post(ploRunnable)
    }
    try {
        // A non-Application Context falls back to its applicationContext. If neither is an
        // Application, Activity analytics is skipped without a log.
        val app = (application as? Application) ?: application.applicationContext
        if (app is Application) {
            activityAnalytics(app)
        }
    } catch (e: Exception) {
        e.throwIfFatal()
        logger.e("[EllarixSDK] Activity callback registration failed", e)
    }
    try {
        crashReporter()
    } catch (e: Exception) {
        e.throwIfFatal()
        logger.e("[EllarixSDK] Crash reporter installation failed", e)
    }
    return this
}

/**
 * Install the Activity Analytics `Application` lifecycle callback so this
 * instance auto-tracks Activity transitions on the host `Application`.
 *
 * Idiomatic call site is right after `setup(...)`:
 *
 * ```
 * core.setup("KEY-123", "1.0.0")
 *     .activityAnalytics(this)
 * ```
 *
 * The callback is unregistered by [EllarixCore.onPlatformCleanup].
 */
fun EllarixCore.activityAnalytics(
    application: Application,
    useFragmentAnalytics: Boolean = true
): EllarixCore {
    val callback = ActivityAnalytics(useFragmentAnalytics, currentService)
    application.registerActivityLifecycleCallbacks(callback)
    // The earlier cleanup runs first, inside runCatching, so its failure cannot stop this callback
    // from being unregistered.
    val previousCleanup = onPlatformCleanup
    onPlatformCleanup = {
        runCatching { previousCleanup?.invoke() }
        application.unregisterActivityLifecycleCallbacks(callback)
    }
    logger.d("activityAnalytics")
    return this
}

//endregion

//region Process Lifecycle Observer

/**
 * Register Android's ProcessLifecycleOwner to manage SDK scheduling based on app foreground/background state.
 * This ensures tasks automatically stop in background and resume in foreground.
 */
@MainThread
fun EllarixCore.setupProcessLifecycleObserver(): EllarixCore {
    val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            logger.d("[Lifecycle] App foreground - resuming scheduler")
            service.sendAppStateTransition(AppState.Value.FOREGROUND, "ProcessLifecycleOwner")
            core.resume()
        }

        override fun onStop(owner: LifecycleOwner) {
            logger.d("[Lifecycle] App background - pausing scheduler")
            service.sendAppStateTransition(AppState.Value.BACKGROUND, "ProcessLifecycleOwner")
            // Queued events are flushed before pausing, so a backgrounded app does not hold them
            // until the next foreground.
            core.sendLastEventsAndPause()
        }

        override fun onCreate(owner: LifecycleOwner) {
            /* nop */
        }

        override fun onPause(owner: LifecycleOwner) {
            /* nop */
        }

        override fun onResume(owner: LifecycleOwner) {
            /* nop */
        }

        override fun onDestroy(owner: LifecycleOwner) {
            // Defensive: close the SDK so no tasks outlive the process lifecycle.
            logger.d("[Lifecycle] onDestroy - defensive close")
            core.close()
        }
    }
    ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    // Same chaining as the other installers: the earlier undo steps run first, and their failures
    // are ignored so the observer is still removed.
    val previousCleanup = onPlatformCleanup
    onPlatformCleanup = {
        runCatching { previousCleanup?.invoke() }
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
    }
    logger.d("setupProcessLifecycleObserver")
    return this
}

//endregion

//region Crash report

/**
 * Set the crash reporter into this instance of Ellarix. Installs the crash
 * reporter as the default uncaught-exception handler, chaining to the
 * previously installed one.
 *
 * Always returns `this` for cosmetic chaining.
 */
fun EllarixCore.crashReporter(): EllarixCore {
    // The current handler is captured before replacement, so the reporter can forward to it and
    // cleanup can put it back.
    val previousHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()
    val reporter = CrashReporter(
        previousHandler, currentService,
        logger,
    )
    Thread.setDefaultUncaughtExceptionHandler(reporter)
    // Chained like the others; the handler restore runs last.
    val previousCleanup = onPlatformCleanup
    onPlatformCleanup = {
        runCatching { previousCleanup?.invoke() }
        // Only restore the previous handler if our reporter is still
        // installed, so a handler installed later isn't unwound.
        if (Thread.getDefaultUncaughtExceptionHandler() === reporter) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }
    logger.d("crashReporter")
    return this
}

//endregion

//region private funs

fun getSecuredKey(appContext: Context, appId: String): String {
    try {
        val keyFileContent = appContext.assets.open("ellarix.key").bufferedReader()
            .use { it.readText() }

        val contentBox = KeyContainer(keyFileContent)
        // The catch below also wraps this empty-key error, so callers always get the can't-open
        // message with the inner error appended.
        return contentBox.open().getOrNull()?.apiKey
            ?: error("Error Key file 'ellarix.key' key file is empty")
    } catch (e: Exception) {
        error("Error can't open 'ellarix.key' key file. Be sure to have generated the file in your assets folder - $e")
    }
}

/**
 * Declare the Android Context (and Application, when it is one) in the SDK's Koin root scope.
 */
fun EllarixCore.declareAndroidContext(appContext: Context) {
    // Registering Application as a secondary type lets the same object resolve as both Context and
    // Application. allowOverride lets a later call replace it.
    val secondaryTypes: List<KClass<*>> =
        if (appContext is Application) listOf(Application::class) else emptyList()
    koinSDKInstance.declare(appContext, secondaryTypes = secondaryTypes, allowOverride = true)
}

/**
 * Set up the Android logger (a failure is logged and swallowed, keeping
 * the default logger), then install [androidAnalytics].
 */
fun EllarixCore.installAndroidLifecycle(appContext: Context) {
    // A logger failure must not block analytics, so it is swallowed here. Fatal throwables are
    // still rethrown by throwIfFatal.
    try {
        setAndroidLogger(appContext)
    } catch (e: Throwable) {
        e.throwIfFatal()
        logger.e(
            "[EllarixSDK] Android logger setup failed — using default logger",
            e,
        )
    }
    androidAnalytics(appContext)
}

//endregion
