package io.ellarix.sdk.startup.internal

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.core.throwIfFatal
import io.ellarix.sdk.startup.EllarixInitializer
import java.util.ServiceLoader

/**
 * JVM-only auto-boot via `java.util.ServiceLoader`.
 *
 * Loading this object runs its `init` block, that spawns a single daemon thread that loads
 * every registered [EllarixInitializer] and runs it.
 */
@EllarixInternalApi
public object EllarixJvmBootstrapTrampoline {
    init {
        // Object initialization runs once per loading class loader, so at most one daemon is
        // started per loader.
        spawnDaemon()
    }

    /** No-op that forces the JVM to load this object and run its `init` block. */
    @Suppress("unused")
    public fun ensureLoaded(): Unit = Unit

    private fun spawnDaemon() {
        // Providers are looked up and run on the new thread, so the thread that first touches this
        // object doesn't wait for them.
        val daemon = Thread({ runServiceLoaderChain(loadInitializers()) }, THREAD_NAME)
        // A daemon thread never keeps the JVM alive once the application's own threads have ended.
        daemon.isDaemon = true
        daemon.start()
    }

    private fun loadInitializers(): List<EllarixInitializer> {
        return try {
            // Providers are resolved through the SDK's own class loader, not the thread context
            // loader, so implementations must be visible from it.
            val serviceLoaderClassloader = EllarixInitializer::class.java.classLoader
            // toList() instantiates every provider up front. A failure on any one lands in the
            // catch, unless throwIfFatal rethrows it, and then none of them run.
            ServiceLoader.load(EllarixInitializer::class.java, serviceLoaderClassloader).toList()
        } catch (t: Throwable) {
            throwIfFatal(t)
            System.err.println("[Ellarix] ServiceLoader.load(EllarixInitializer) failed: $t")
            emptyList()
        }
    }

    /**
     * Iterates `initializers` in order, calling `initialize()` on each. Per-initializer exceptions
     * are caught and logged to stderr. Fatal Throwables propagate.
     */
    @EllarixInternalApi
    public fun runServiceLoaderChain(initializers: Iterable<EllarixInitializer>) {
        initializers.forEach { initializer ->
            try {
                initializer.initialize()
            } catch (t: Throwable) {
                // Non-fatal failures are logged, and the loop continues with the next initializer.
                throwIfFatal(t)
                System.err.println("[Ellarix] EllarixInitializer.initialize() threw: $t")
            }
        }
    }

    public const val THREAD_NAME: String = "Ellarix-Bootstrap"
}
