/*
 * Both extensions return getSecuredKey's result for the given context, keyed by that context's
 * package name.
 */
package io.ellarix.sdk.android.security

import android.content.Context
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.getSecuredKey

fun Context.apiKey(): String {
    return getSecuredKey(this, this.packageName)
}

fun EllarixCore.getApiKey(context: Context): String {
    return getSecuredKey(context, context.packageName)
}
