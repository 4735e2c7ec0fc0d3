package io.ellarix.sdk.analytics.koin

import io.ellarix.sdk.EllarixConfigRegistry
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.createCurrentInstance
import io.ellarix.sdk.setupAndConnect
import io.ellarix.sdk.triggerGeneratedConfigLoad
import io.ellarix.sdk.compose.useComposeKey
import io.ellarix.sdk.core.throwIfFatal
import org.koin.core.KoinApplication
import org.koin.core.logger.Logger

@Deprecated(
    message = "Use the Ellarix Gradle plugin's generated monitoring {} (inside startKoin {}) instead.",
    replaceWith = ReplaceWith("monitoring(defaultLogger, onConfig)", "io.ellarix.generated.monitoring"),
    level = DeprecationLevel.WARNING,
)
fun KoinApplication.analytics(
    defaultLogger: Logger? = null,
    onConfig: ((EllarixCore) -> Unit)? = null
) {
    // This runs outside the try block, so an exception thrown here reaches the caller instead of
    // being contained.
    val ellarixCore = EllarixCore.createCurrentInstance()
    // onConfig runs last, so changes it makes override the api key and version set above.
    val extraConfig: (EllarixCore) -> Unit = { sdk ->
        // Make sure the generated config (if any) is registered before it is read.
        triggerGeneratedConfigLoad()
        // A generated config supplies both the api key and the version. With several
        // generated configs there is no single one to use, so only the effective version
        // is applied. Without any generated config the compose key is used instead.
        val generatedConfig = EllarixConfigRegistry.config
        if (generatedConfig != null) {
            sdk.keyConfig.apiKey = generatedConfig.apiKey
            val effectiveVersion = EllarixConfigRegistry.effectiveVersion
            // A null effective version keeps the version the sdk already has.
            if (effectiveVersion != null) sdk.keyConfig.version = effectiveVersion
        } else if (EllarixConfigRegistry.hasMultipleConfigs()) {
            EllarixConfigRegistry.effectiveVersion?.let { sdk.keyConfig.version = it }
        } else useComposeKey(sdk)

        onConfig?.invoke(sdk)
    }

    // Failures during setup are contained and logged rather than propagated,
    // except for fatal throwables.
    val logger = ellarixCore.logger
    val where = "KoinHook.analytics"
    try {
        ellarixCore.setupAndConnect(koinApplication = this, onConfig = extraConfig)
        // This is skipped when setup throws.
        this.analyticsLogger(defaultLogger)
    } catch (t: Throwable) {
        throwIfFatal(t)
        // simpleName is null for anonymous classes, hence the fallback; a null message is logged
        // as empty.
        logger.d("[Boundary:$where] contained ${t::class.simpleName ?: "Throwable"}: ${t.message ?: ""}")
    }
}
