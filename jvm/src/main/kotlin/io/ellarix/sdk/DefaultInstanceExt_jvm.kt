package io.ellarix.sdk

/**
 * JVM: makes the default [EllarixCoreSDK] (or keeps the one already registered) and registers it
 * as the default instance.
 */
internal fun EllarixCore.Companion.createCurrentInstance(): EllarixCore =
    getOrCreateDefaultInstance { EllarixCoreSDK() }
