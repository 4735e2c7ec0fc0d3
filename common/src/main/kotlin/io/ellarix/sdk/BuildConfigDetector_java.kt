/*
 * Probes the host app's BuildConfig by reflection, with no compile-time dependency on it.
 * detectBuildConfiguration returns "debug" for debug builds and null otherwise, and it never
 * throws. It reads BuildConfig.DEBUG from the configured package and falls back to the running
 * Application's debuggable flag.
 */
package io.ellarix.sdk

internal fun detectBuildConfiguration(): String? {
    return try {
        // Prefer a user-configured BuildConfig package name.
        detectAndroidDebugMode(EllarixConfigRegistry.buildConfigPackageName)
    } catch (ignored: Exception) {
        null
    }
}

/**
 * Best-effort access to a String property on the app's BuildConfig.
 * Returns null when BuildConfig isn't present.
 */
internal fun detectAndroidBuildConfigStringField(
    buildConfigPackageName: String?,
    fieldName: String,
): String? {
    // Blank or whitespace-only package names count as missing, so no lookup is tried.
    val normalizedBuildConfigPackage = buildConfigPackageName?.trim()?.takeIf { it.isNotEmpty() }
    if (normalizedBuildConfigPackage != null) {
        try {
            // get(null) reads a static field; a missing class, a missing field or a non-String
            // value yields null.
            return Class.forName("$normalizedBuildConfigPackage.BuildConfig")
                .getField(fieldName)
                .get(null) as? String
        } catch (_: Exception) {
        }
    }

    return null
}

private fun detectAndroidDebugMode(buildConfigPackageName: String?): String? {
    val isAndroid = try {
        // Loading android.os.Build tells an Android runtime apart from a plain JVM.
        Class.forName("android.os.Build")
        true
    } catch (ignored: ClassNotFoundException) {
        false
    }
    if (!isAndroid) {
        return null
    }

    val normalizedBuildConfigPackage = buildConfigPackageName?.trim()?.takeIf { it.isNotEmpty() }
    if (normalizedBuildConfigPackage != null) {
        try {
            val buildConfigClass = Class.forName("$normalizedBuildConfigPackage.BuildConfig")
            val debugField = buildConfigClass.getField("DEBUG")
            // A false DEBUG returns null at once, without trying the debuggable fallback.
            return if (debugField.getBoolean(null)) "debug" else null
        } catch (ignored: Exception) {
            // Fall back to the runtime debuggable flag below.
        }
    }

    return try {
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        val currentApplicationMethod = activityThreadClass.getMethod("currentApplication")
        // currentApplication is reached by reflection; a null app or null app info ends the probe
        // with null.
        val app = currentApplicationMethod.invoke(null) ?: return null

        val getApplicationInfoMethod = app.javaClass.getMethod("getApplicationInfo")
        val appInfo = getApplicationInfoMethod.invoke(app) ?: return null

        val flagsField = appInfo.javaClass.getField("flags")
        val flags = flagsField.getInt(appInfo)

        // 2 is ApplicationInfo.FLAG_DEBUGGABLE
        if ((flags and 2) != 0) "debug" else null
    } catch (ignored: Exception) {
        null
    }
}
