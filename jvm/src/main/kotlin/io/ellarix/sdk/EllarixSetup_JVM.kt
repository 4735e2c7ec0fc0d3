package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.AppState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.KoinApplication

private const val CRASH_REPORT_SEND_TIMEOUT_MS = 3000L
private const val SHUTDOWN_FLUSH_TIMEOUT_SECONDS = 3L

/**
 * Sets up Ellarix on a pure JVM target.
 *
 * Runs the user configuration, installs the JVM lifecycle hooks, then sets up
 * and connects the core in a background task.
 *
 * @param koinApplication The Koin application to instrument (from `startKoin { }`)
 * @param onConfig Additional configuration applied to the core via [invokeConfigSafely]
 */
@EllarixInternalApi
fun EllarixCore.setupAndConnect(
    koinApplication: KoinApplication,
    onConfig: (EllarixCore.() -> Unit)? = null,
) {

    // User configuration is applied synchronously, before the hooks are installed and before the
    // background task starts.
    invokeConfigSafely(onConfig)
    installJvmPlatformLifecycle(this)

    // Within this task, setupWithConfig completes before connect is called.
    core.launchTask {
        setupWithConfig()
        connect()
    }
}

// JVM crash handler state
private val jvmCrashTarget = AtomicReference<EllarixCore?>(null)
private val jvmShutdownTarget = AtomicReference<EllarixCore?>(null)
private val jvmCrashHandlerInstalled = AtomicBoolean(false)
private val jvmShutdownHookInstalled = AtomicBoolean(false)

/**
 * Installs the JVM default UncaughtExceptionHandler, chaining to any previously
 * installed handler. The [EllarixCore] it reports to is set later through
 * [jvmCrashReporter]. Idempotent: returns true only on the first install.
 */
@EllarixInternalApi
fun jvmInstallEarlyCrashHandler(): Boolean {
    // Only the caller that flips the flag installs the handler. Later calls return false and leave
    // the handler untouched.
    if (!jvmCrashHandlerInstalled.compareAndSet(false, true)) return false

    // Captured before the handler is replaced, so the finally block can chain to it.
    val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    Thread.setDefaultUncaughtExceptionHandler { t, e ->
        try {
            // Read at crash time, so a target set later by jvmCrashReporter is still used. When it
            // is null, the crash is only passed on to the previous handler.
            val target = jvmCrashTarget.get()
            if (target != null) {
                try {
                    target.logger.e("JVM Uncaught Exception in thread '${t.name}': $e", e)
                } catch (_: Throwable) {
                    // ignore
                }

                // Blocks the crashing thread for at most CRASH_REPORT_SEND_TIMEOUT_MS, which is
                // 3000 ms.
                val sent = target.trySendCrashReportSync(t.name, e.stackTraceToString())

                // A failed or timed-out send falls back to saving the report locally.
                if (!sent) {
                    try {
                        target.logger.d("Immediate send failed, saving for next session")
                    } catch (_: Throwable) {
                        // ignore
                    }
                    try {
                        target.service.saveOnError(t.name, e.stackTraceToString())
                    } catch (_: Throwable) {
                        // ignore
                    }
                }

                try {
                    target.service.quiesceForCrash()
                } catch (_: Throwable) {
                    // ignore
                }
            }
        } catch (_: Throwable) {
            System.err.println("[Ellarix] Error in crash handler")
        } finally {
            // Runs even if reporting threw, so the previous handler still receives every crash.
            previousHandler?.uncaughtException(t, e)
        }
    }
    return true
}

/**
 * Wires JVM crash reporting into [EllarixCore] via a [UncaughtExceptionHandler].
 * If [jvmInstallEarlyCrashHandler] was already called, only the [jvmCrashTarget]
 * reference is updated so the existing handler starts routing to this [EllarixCore] —
 * otherwise install fresh.
 */
fun EllarixCore.jvmCrashReporter() {
    // The target is set before installing, so a crash that occurs right after installation already
    // has somewhere to report.
    jvmCrashTarget.set(this)
    // Returns true only if this call did the install. When the early handler already exists, only
    // the target changes.
    if (jvmInstallEarlyCrashHandler()) {
        try { logger.d("JVM crash reporter installed (late path)") } catch (_: Throwable) {}
    }
}

private fun EllarixCore.trySendCrashReportSync(threadName: String, stackTrace: String): Boolean {
    return try {
        runBlocking {
            // A timeout yields null, and null == true is false, so a timed-out send counts as not
            // sent.
            withTimeoutOrNull(CRASH_REPORT_SEND_TIMEOUT_MS) {
                service.sendCrashReportNow(threadName, stackTrace)
            } == true
        }
    } catch (_: Throwable) {
        // Runs on the crash path; failures must not propagate.
        false
    }
}

/**
 * Registers a JVM shutdown hook (once) that:
 * 1. Sends a background app state transition
 * 2. Flushes pending events before the JVM exits, waiting at most
 *    [SHUTDOWN_FLUSH_TIMEOUT_SECONDS] seconds
 */
private fun installJvmShutdownHook(core: EllarixCore) {
    // Updated on every call, even after the hook is registered, so the single hook always flushes
    // the latest core.
    jvmShutdownTarget.set(core)
    if (!jvmShutdownHookInstalled.compareAndSet(false, true)) return

    Runtime.getRuntime().addShutdownHook(Thread {
        try {
            val target = jvmShutdownTarget.get() ?: return@Thread
            target.logger.d("JVM shutdown hook - flushing pending events")

            // Report the app going to background.
            target.service.sendAppStateTransitionIfActive(
                AppState.Value.BACKGROUND,
                "jvm_shutdown_hook"
            )

            // Flush pending events and wait for completion, bounded so a stuck
            // flush does not delay JVM exit indefinitely.
            val latch = CountDownLatch(1)
            target.core.sendLastEventsAndPause {
                latch.countDown()
            }
            // Waits at most 3 s. The result is ignored, so the JVM exits whether or not the flush
            // finished.
            latch.await(SHUTDOWN_FLUSH_TIMEOUT_SECONDS, TimeUnit.SECONDS)

            target.logger.d("JVM shutdown hook - complete")
        } catch (e: Exception) {
            System.err.println("[Ellarix] Error in shutdown hook: $e")
        }
    })
}

private fun installJvmPlatformLifecycle(core: EllarixCore) {
    core.jvmCrashReporter()
    installJvmShutdownHook(core)

    // The earlier cleanup is chained rather than replaced.
    val previousCleanup = core.onPlatformCleanup
    core.onPlatformCleanup = {
        try {
            previousCleanup?.invoke()
        } catch (_: Throwable) {
        }
        jvmCrashTarget.compareAndSet(core, null)
        jvmShutdownTarget.compareAndSet(core, null)
    }
}

@EllarixInternalApi
fun EllarixCore.autoInstallPlatformLifecycle() {
    // A non-null cleanup is taken to mean the lifecycle is already installed.
    if (onPlatformCleanup != null) return
    // Only the first call that gets past the cleanup check installs the lifecycle.
    if (!autoInstallLifecycleGuard.compareAndSet(false, true)) return
    installJvmPlatformLifecycle(this)
}
