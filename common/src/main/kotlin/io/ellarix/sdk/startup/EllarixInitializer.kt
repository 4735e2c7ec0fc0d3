package io.ellarix.sdk.startup

import io.ellarix.annotation.EllarixInternalApi

/**
 * Initialization hook for adapter-driven initialization.
 *
 * On JVM, implementations registered through this SPI are discovered via
 * `java.util.ServiceLoader` by `EllarixJvmBootstrapTrampoline`.
 */
@EllarixInternalApi
public interface EllarixInitializer {
    /**
     * Perform initialization.
     */
    public fun initialize()
}
