package io.ellarix.sdk

import io.ellarix.sdk.client.native_.NativeHttpEngine

public object EllarixSDK : EllarixAndroidCore() {

    init {
        // Once initialized, set the instance as default
        if (defaultInstanceOrNull == null) setDefaultInstance(EllarixSDK)
    }

    override fun connect(): EllarixCore {
        httpEngine = NativeHttpEngine()
        return doConnect()
    }
}
