package io.ellarix.sdk

import io.ellarix.sdk.client.ktor3.Ktor3Engine

@Suppress("konsist.ensure object and interface names are suffixed with Api")
object EllarixSDK : EllarixAndroidCore() {

    // Becomes the default instance only if none has been registered yet
    init {
        if (EllarixCore.defaultInstanceOrNull == null) {
            EllarixCore.defaultInstance = this
        }
    }

    fun connect(): EllarixCore {
        // Every connect call assigns a new Ktor3Engine before doConnect runs.
        httpEngine = Ktor3Engine()
        return doConnect()
    }
}
