package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.core.throwIfFatal

/**
 * Triggers an eager load (and therefore initialization) of the generated
 * `EllarixGeneratedConfig` and `EllarixVariantConfig` classes via `Class.forName`.
 * If a class is not present, this is a silent no-op.
 */
@EllarixInternalApi
fun triggerGeneratedConfigLoad() {
    loadAndInitialize("io.ellarix.generated.EllarixGeneratedConfig")
    // Loaded after the generated config, so its static initializers run second.
    loadAndInitialize("io.ellarix.generated.EllarixVariantConfig")
}

/**
 * Class.forName(String) loads and initializes the class, so its static initializers run here.
 */
private fun loadAndInitialize(className: String) {
    try {
        Class.forName(className)
    } catch (_: ClassNotFoundException) {
        // The generated class is absent; nothing to initialize.
    } catch (t: Throwable) {
        // Fatal errors from static initialisation are rethrown; other failures are ignored.
        throwIfFatal(t)
    }
}
