package io.ellarix.sdk.internal

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.jvmInstallEarlyCrashHandler
import io.ellarix.sdk.core.throwIfFatal
import io.ellarix.sdk.startup.internal.EllarixJvmBootstrapTrampoline

/**
 * JVM implementation — installs the early crash handler to auto-capture
 * uncaught exceptions and makes sure the JVM bootstrap trampoline is loaded.
 */
@EllarixInternalApi
public fun runClassInitPlatformHook() {
    // Each step is guarded separately so a non-fatal failure in one does not
    // prevent the other; failures are reported on stderr.
    try {
        jvmInstallEarlyCrashHandler()
    } catch (t: Throwable) {
        // Fatal throwables are rethrown here, so only non-fatal failures reach stderr and the next
        // step.
        t.throwIfFatal()
        System.err.println("[Ellarix] jvmInstallEarlyCrashHandler() failed: $t")
    }
    try {
        // Runs even when installing the crash handler failed non-fatally.
        EllarixJvmBootstrapTrampoline.ensureLoaded()
    } catch (t: Throwable) {
        t.throwIfFatal()
        System.err.println("[Ellarix] EllarixJvmBootstrapTrampoline.ensureLoaded() failed: $t")
    }
}
