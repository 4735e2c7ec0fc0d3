package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.core.throwIfFatal
import io.ellarix.sdk.logger.DefaultLogger

/**
 * JVM implementation of [bootEarly]: loads the generated config, creates the
 * current instance, sets it up, attaches the default Koin and connects.
 *
 * ## Broad `catch (Throwable)` on purpose
 *
 * If Ellarix cannot initialise for **any** reason, the consumer must
 * still be able to run. A null config returns silently; a thrown non-fatal
 * exception is caught and (best-effort) logged.
 */
@EllarixInternalApi
public fun EllarixCoreSDK.Companion.bootEarly(consentRequired: Boolean) {
    try {
        // The registry is read right after, so the generated config must be loaded first.
        triggerGeneratedConfigLoad()
        // A null config ends boot quietly, before any core instance is created.
        val config = EllarixConfigRegistry.config ?: return
        val core = EllarixCore.createCurrentInstance()
        core.internalConfig.consentRequired = consentRequired
        // A registry effective version, when present, takes precedence over the version in the
        // config.
        val version = EllarixConfigRegistry.effectiveVersion ?: config.version
        core.setup(config.apiKey, version)

        core.attachDefaultKoin()
        core.connect()
    } catch (t: Throwable) {
        // Fatals should still propagate — the rest of the JVM can't recover from them.
        t.throwIfFatal()
        // Best-effort diagnostic. Wrap in its own try so a failing logger
        // does not itself break the JVM's early-start.
        try {
            DefaultLogger().e("[EllarixCoreSDK] bootEarly(JVM) failed", t)
        } catch (ignored: Throwable) { /* swallow — JVM must still start */ }
    }
}
