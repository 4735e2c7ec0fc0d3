/*
 * Bootstraps and connects the SDK from an existing KoinApplication, which must already have an
 * Application declared in its root scope.
 */
package io.ellarix.sdk

import android.app.Application
import io.ellarix.annotation.EllarixInternalApi
import org.koin.core.KoinApplication

@EllarixInternalApi
fun EllarixCore.setupAndConnect(
    koinApplication: KoinApplication,
    onConfig: ((EllarixCore) -> Unit)? = null,
) {
    val androidContext = koinApplication.koin.scopeRegistry.rootScope.getOrNull<Application>()
        ?: error("Can't find 'Application' in your Koin application. Please use analytics() after androidContext().")

    // Passes attachToDefaultKoin = false, so attachDefaultKoin is skipped after setup.
    setupAndroidAppAndConnect(androidContext, attachToDefaultKoin = false, onConfig = onConfig)
}
