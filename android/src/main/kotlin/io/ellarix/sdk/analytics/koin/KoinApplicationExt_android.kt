package io.ellarix.sdk.analytics.koin

import android.app.Application

import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.createCurrentInstance
import io.ellarix.sdk.setupAndroidAppAndConnect

import org.koin.core.KoinApplication
import org.koin.core.logger.Logger

fun KoinApplication.analytics(
    application: Application,
    defaultLogger: Logger? = null,
    onConfig: ((EllarixCore) -> Unit)? = null
) {
    // EllarixSDK becomes the default, then is set up with the Android application and connected
    // before the logger is chosen.
    EllarixCore.createCurrentInstance().setupAndroidAppAndConnect(application, false, onConfig = onConfig)
    // let's choose user Koin Logger
    analyticsLogger(defaultLogger)
}
