package io.ellarix.sdk

import android.content.Context
import androidx.annotation.MainThread

abstract class EllarixAndroidCore : EllarixCore() {
    @MainThread
    fun setup(
        context: Context,
        onConfig: ((EllarixCore) -> Unit)? = null,
    ) = setupAndroidAppAndConnect(
        context = context,
        onConfig = onConfig,
    )

    /**
     * Lets callers pass only the context, leaving onConfig at its default.
     */
    @MainThread
    fun setup(
        context: Context,
    ) = setupAndroidAppAndConnect(
        context = context,
    )
}
