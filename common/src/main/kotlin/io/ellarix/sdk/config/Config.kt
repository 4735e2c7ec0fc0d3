package io.ellarix.sdk.config

/**
 * Mutable SDK settings: a nullable refresh rate and two feature flags.
 */
interface Config {
    var refreshRate: Long?
    var useIosCrashReport: Boolean
    var useDebugLogs: Boolean
}
