package io.ellarix.sdk.android.logger

import android.util.Log
import io.ellarix.sdk.logger.Logger

/**
 * All levels log under the single tag "Ellarix", so one Logcat filter shows every SDK message.
 */
class AndroidLogger : Logger {

    override fun d(msg: String) {
        Log.d(TAG, msg)
    }

    override fun i(msg: String) {
        Log.i(TAG, msg)
    }

    override fun w(msg: String) {
        Log.w(TAG, msg)
    }

    override fun e(msg: String, exception: Throwable?) {
        Log.e(TAG, msg, exception)
    }

    companion object {
        private const val TAG = "Ellarix"
    }

}
