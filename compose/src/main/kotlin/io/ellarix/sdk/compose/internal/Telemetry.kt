package io.ellarix.sdk.compose.internal

import io.ellarix.sdk.EllarixCore

/** The Compose instrumentation an app uses. */
internal enum class InstrumentationType { ViewTracking }

/**
 * Reports which instrumentation is in use as an SDK mark on the "instrumentation" track, e.g.
 * "compose.ViewTracking.manual"; marks reach the gateway only when it accepts SDK_MARK.
 */
internal fun sendTelemetry(autoInstrumentation: Boolean, type: InstrumentationType, sdk: EllarixCore) {
    val mode = if (autoInstrumentation) "auto" else "manual"
    sdk.mark(label = "compose.$type.$mode", track = "instrumentation")
}
