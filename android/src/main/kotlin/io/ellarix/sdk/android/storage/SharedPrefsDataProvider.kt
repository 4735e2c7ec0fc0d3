/*
 * Stores SDK state as separate keys in one private SharedPreferences file: a forbidden timestamp,
 * user and session ids, pending and last event JSON, and stack trace and crash report strings. The
 * wrapped Context and the preferences are both resolved lazily, so nothing touches the Context
 * until the first read or write. Getters return null when a key is absent. Some writes use commit
 * and block until stored; the rest use apply and write in the background.
 */
package io.ellarix.sdk.android.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import io.ellarix.sdk.storage.LocalDataProvider

class SharedPrefsDataProvider(private val _context: Lazy<Context>) : LocalDataProvider {
    /**
     * The wrapped Lazy is resolved only here, so the Context is first obtained when sharedPrefs is
     * built.
     */
    private val context by lazy { _context.value }

    private val sharedPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    }

    override fun setIsForbidden(forbiddenDate: Long) {
        sharedPrefs.edit()?.putLong("IS_FORBIDDEN", forbiddenDate)?.apply()
    }

    @SuppressLint("ApplySharedPref")
    override fun saveEventsImmediate(eventAsJson: String) {
        // commit writes synchronously, unlike apply, so the event JSON is stored before this call
        // returns.
        sharedPrefs.edit()?.putString("LAST_EVENTS", eventAsJson)?.commit()
    }

    override fun getLastEvents(): String? = sharedPrefs.getString("LAST_EVENTS", null)

    override fun clearLastEvents() {
        sharedPrefs.edit()?.remove("LAST_EVENTS")?.apply()
    }

    override fun getIsForbidden(): Long? {
        // -1 stands for an absent key and is turned into null, so a stored value of -1 also reads
        // back as null.
        val value = sharedPrefs.getLong("IS_FORBIDDEN", -1)
        return if (value == (-1).toLong()) { null } else value
    }

    @SuppressLint("ApplySharedPref")
    override fun setUserId(userId: String) {
        sharedPrefs.edit()?.putString("USER_ID", userId)?.commit()
    }

    override fun getUserId(): String? = sharedPrefs.getString("USER_ID", null)

    override fun saveLastSessionId(sessionId: String) {
        sharedPrefs.edit()?.putString("LAST_SESSION_ID", sessionId)?.commit()
    }

    override fun getLastSessionId(): String? = sharedPrefs.getString("LAST_SESSION_ID", null)

    override fun clearLastSessionId() {
        sharedPrefs.edit().remove("LAST_SESSION_ID")?.apply()
    }

    @SuppressLint("ApplySharedPref")
    override fun saveLastKotlinStackTrace(stackTrace: String) {
        sharedPrefs.edit()?.putString("LAST_KOTLIN_STACK_TRACE", stackTrace)?.commit()
    }

    override fun getLastKotlinStackTrace(): String? = sharedPrefs.getString("LAST_KOTLIN_STACK_TRACE", null)

    override fun clearLastKotlinStackTrace() {
        sharedPrefs.edit().remove("LAST_KOTLIN_STACK_TRACE")?.apply()
    }

    @SuppressLint("ApplySharedPref")
    override fun saveNativeCrashReport(data: String) {
        sharedPrefs.edit()?.putString("LAST_NATIVE_CRASH_REPORT", data)?.commit()
    }

    override fun getNativeCrashReport(): String? = sharedPrefs.getString("LAST_NATIVE_CRASH_REPORT", null)

    override fun clearNativeCrashReport() {
        sharedPrefs.edit().remove("LAST_NATIVE_CRASH_REPORT")?.apply()
    }

    @SuppressLint("ApplySharedPref")
    override fun savePendingEvents(eventAsJson: String) {
        sharedPrefs.edit()?.putString("PENDING_EVENTS", eventAsJson)?.commit()
    }

    override fun getPendingEvents(): String? = sharedPrefs.getString("PENDING_EVENTS", null)

    @SuppressLint("ApplySharedPref")
    override fun clearPendingEvents() {
        // Unlike the other clear methods, this one commits, so the removal is stored before it
        // returns.
        sharedPrefs.edit().remove("PENDING_EVENTS")?.commit()
    }

    override fun forceSynchronize() {
        // Commits an editor that holds no changes; commit runs synchronously on the calling
        // thread.
        sharedPrefs.edit().commit()
    }

    companion object {
        /**
         * The file name passed to getSharedPreferences; it is public, so other code can open the
         * same file.
         */
        const val SHARED_PREFS_NAME = "EllarixPrefs"
    }
}
