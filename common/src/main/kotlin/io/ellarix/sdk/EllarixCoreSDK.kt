/*
 * Creates an EllarixCoreSDK, registers it as the default instance, sets it up with a token and
 * version, and attaches Koin. connect() then installs a native HTTP engine before connecting,
 * while the old setupAndConnect entry point is refused at compile time.
 */
package io.ellarix.sdk

import io.ellarix.sdk.client.native_.NativeHttpEngine
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.http.HttpEngine

import kotlin.DeprecationLevel

open class EllarixCoreSDK : EllarixCore() {

    companion object {

        fun setup(
            apiToken: String,
            version: String,
        ): EllarixCore {
            val sdk = EllarixCoreSDK()
            setDefaultInstance(sdk)
            sdk.setup(apiToken, version)
            sdk.attachDefaultKoin()
            return sdk
        }

        @Deprecated(
            message = "Deprecated. You need an App Token. - Use setup(appToken, version).connect() API instead",
            level = DeprecationLevel.ERROR
        )
        fun setupAndConnect(
            appKey: String,
            versionName: String,
            environment: Environment = Environment.Prod,
            attachKoinLogger: Boolean = true
        ): EllarixCoreSDK {
            // If it is reached anyway, error throws IllegalStateException.
            error("Deprecated API -  Use setup(appToken, version).connect() API instead ")
        }
    }

    override fun connect(): EllarixCore {
        // Each connect call installs a new NativeHttpEngine, then returns doConnect's result.
        setHttpEngine(NativeHttpEngine())
        return doConnect()
    }
}
