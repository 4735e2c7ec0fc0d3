/*
 * Singleton SDK that makes itself the default instance when first initialized, and connects
 * through a native HTTP engine.
 */
package io.ellarix.sdk

import io.ellarix.sdk.client.native_.NativeHttpEngine

public object EllarixSDK : EllarixAndroidCore() {

    /**
     * An existing default instance is kept; EllarixSDK only takes the slot when it is empty.
     */
    init {
        // Once initialized, set the instance as default
        if (getDefaultInstanceOrNull() == null) setDefaultInstance(EllarixSDK)
    }

    override fun connect(): EllarixCore {
        setHttpEngine(NativeHttpEngine())
        return doConnect()
    }
}
