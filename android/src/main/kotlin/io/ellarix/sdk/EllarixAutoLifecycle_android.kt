/*
 * Installs Android lifecycle hooks for the manual API path by finding the Application in Koin's
 * global context. Nothing happens when cleanup hooks already exist or when no Application is
 * found; in the second case a warning is logged.
 */
package io.ellarix.sdk

import android.app.Application
import android.content.Context
import io.ellarix.annotation.EllarixInternalApi
import org.koin.mp.KoinPlatformTools

@EllarixInternalApi
internal fun EllarixCore.autoInstallPlatformLifecycle() {
    if (onPlatformCleanup != null) return

    val app = findApplicationFromKoin() ?: run {
        logger.w(
            "[EllarixSDK] Android lifecycle not auto-installed — " +
                "no Application found in Koin GlobalContext. Use monitoring() " +
                "or call withAndroidContext(app) before connect()",
        )
        return
    }

    // compareAndSet lets only the first caller through, even when calls run concurrently.
    if (!autoInstallLifecycleGuard.compareAndSet(false, true)) return

    logger.i("[EllarixSDK] Auto-installing Android lifecycle from manual API path")
    installAndroidLifecycle(app)
}

private fun findApplicationFromKoin(): Application? =
    try {
        val koin = KoinPlatformTools.defaultContext().getOrNull() ?: return null
        // Falls back to a declared Context's applicationContext; any failure during the lookup
        // yields null.
        koin.scopeRegistry.rootScope.getOrNull<Application>()
            ?: (koin.scopeRegistry.rootScope.getOrNull<Context>()?.applicationContext as? Application)
    } catch (_: Throwable) {
        null
    }
