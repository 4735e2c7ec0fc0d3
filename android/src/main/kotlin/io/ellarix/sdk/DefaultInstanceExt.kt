package io.ellarix.sdk

/**
 * Registers the EllarixSDK object as the default instance and returns it.
 */
internal fun EllarixCore.Companion.createCurrentInstance(): EllarixCore {
    setDefaultInstance(EllarixSDK)
    return EllarixSDK
}
