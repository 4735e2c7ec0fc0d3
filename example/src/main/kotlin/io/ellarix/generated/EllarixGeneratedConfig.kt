package io.ellarix.generated

import io.ellarix.sdk.EllarixConfigRegistry
import io.ellarix.sdk.internal.runClassInitPlatformHook

/**
 * In an app this class is written by the apps' build plugin; this minimal one drives the JVM
 * auto-init. Loading it registers the config and boot mode, then starts the platform bootstrap
 * (early crash handler, and the initializers found by ServiceLoader, which boot and connect).
 */
object EllarixGeneratedConfig {
    init {
        EllarixConfigRegistry.register(apiKey = "demo-token", version = "1.0.0", appId = "io.ellarix.example")
        EllarixConfigRegistry.registerBootMode(autoInit = true, consentRequired = false, useDebugLogs = true)
        runClassInitPlatformHook()
    }
}
