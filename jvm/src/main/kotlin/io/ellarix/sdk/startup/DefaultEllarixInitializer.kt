package io.ellarix.sdk.startup

import io.ellarix.sdk.EllarixConfigRegistry
import io.ellarix.sdk.EllarixCoreSDK
import io.ellarix.sdk.bootEarly
import io.ellarix.sdk.logger.DefaultLogger
import io.ellarix.sdk.startup.internal.isEllarixAutoInitDisabledByEnv
import io.ellarix.sdk.triggerGeneratedConfigLoad

/**
 * Default [EllarixInitializer]: boots the SDK early unless auto-init is
 * disabled by the environment or by the generated config.
 */
public class DefaultEllarixInitializer : EllarixInitializer {
    override fun initialize() {
        // Checked before loading the generated config, so an environment opt-out skips that load
        // entirely.
        if (isEllarixAutoInitDisabledByEnv()) return

        // Make sure the generated config is loaded before reading the registry.
        triggerGeneratedConfigLoad()

        // With auto-init off nothing boots; the skip is logged only when debug logs are on.
        if (!EllarixConfigRegistry.autoInit) {
            if (EllarixConfigRegistry.useDebugLogs) {
                DefaultLogger().d("[EllarixCoreSDK] bootEarly(JVM): skipped \u2014 earlyStart disabled")
            }
            return
        }
        if (EllarixConfigRegistry.useDebugLogs) {
            DefaultLogger().d("[EllarixCoreSDK] bootEarly(JVM): early-start running, connecting")
        }
        // Non-fatal boot failures are caught inside bootEarly, so they do not escape initialize.
        EllarixCoreSDK.bootEarly(EllarixConfigRegistry.consentRequired)
    }
}
