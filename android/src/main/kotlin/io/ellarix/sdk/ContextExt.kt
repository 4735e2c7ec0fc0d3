/*
 * Reads the host app's trimmed version name, or an empty string when the package reports none.
 */
package io.ellarix.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

internal fun Context.getVersionName(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Tiramisu and newer take PackageInfoFlags instead of int flags.
        packageManager.getPackageInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(0),
        )
    } else {
        packageManager.getPackageInfo(packageName, 0)
    }.versionName?.trim()
        ?: ""
