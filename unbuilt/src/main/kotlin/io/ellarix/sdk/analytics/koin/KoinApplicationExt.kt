package io.ellarix.sdk.analytics.koin

import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.createCurrentInstance
import io.ellarix.sdk.setupAndConnect

import org.koin.core.KoinApplication
import org.koin.core.logger.Logger

/**
 * Starts Ellarix SDK & Setup Analytics for Koin application
 * @param defaultLogger Koin Logger
 */
fun KoinApplication.analytics(
    defaultLogger: Logger? = null,
    onConfig: ((EllarixCore) -> Unit)? = null
) {
    // EllarixSDK becomes the default here, then is set up and connected with this Koin
    // application.
    val ellarix = EllarixCore.createCurrentInstance()
    setupAndConnect(ellarix, this@analytics, onConfig = onConfig)
    // let's choose user Koin Logger
    analyticsLogger(defaultLogger)
}
