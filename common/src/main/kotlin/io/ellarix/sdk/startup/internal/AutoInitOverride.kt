package io.ellarix.sdk.startup.internal

import io.ellarix.annotation.EllarixInternalApi

/**
 * Names of the system property and environment variable that can disable auto-initialization.
 */

@EllarixInternalApi
public const val SYSPROP_AUTOINIT: String = "io.ellarix.autoinit"

@EllarixInternalApi
public const val ENV_AUTOINIT: String = "ELLARIX_AUTOINIT"

/**
 * Whether auto-init is disabled for the current process by either the JVM system property
 * [SYSPROP_AUTOINIT] or the environment variable [ENV_AUTOINIT]. Accepted disabled values:
 * `"false"` (case-insensitive).
 *
 * The two parameters are exposed for unit testing; production callers should use the
 * no-arg default. If both are set to non-null values, the sysprop takes precedence.
 */
@EllarixInternalApi
public fun isEllarixAutoInitDisabledByEnv(
    sysprop: String? = System.getProperty(SYSPROP_AUTOINIT),
    envVar: String? = System.getenv(ENV_AUTOINIT),
): Boolean = when {
    // A set sysprop decides alone, even when it isn't "false". For example, sysprop "true" with
    // env "false" keeps auto-init enabled. Any value other than "false", such as "0" or "no",
    // leaves it enabled.
    sysprop != null -> sysprop.equals("false", ignoreCase = true)
    envVar != null -> envVar.equals("false", ignoreCase = true)
    else -> false
}
