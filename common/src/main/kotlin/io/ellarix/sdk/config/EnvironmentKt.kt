@file:JvmName("EnvironmentKt")

package io.ellarix.sdk.config

fun resolveEnvironmentForConfiguredSite(configuredSite: String?): Environment =
    if (isStagingSite(configuredSite)) Environment.Staging else Environment.Prod

const val LOCAL_IP = "192.168.1.31"

/**
 * Needs both "staging" and "ellarix.io", any case; null gives false, so Prod is chosen.
 */
fun isStagingSite(configuredSite: String?): Boolean =
    configuredSite != null &&
            configuredSite.contains("staging", ignoreCase = true) &&
            configuredSite.contains("ellarix.io", ignoreCase = true)
