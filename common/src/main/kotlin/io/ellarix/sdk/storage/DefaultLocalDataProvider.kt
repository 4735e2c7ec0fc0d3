/*
 * Keeps SDK state in a key-value Settings store: a forbidden-action timestamp, event JSON, the
 * user and session ids, crash data and a connectivity failure counter. Each entry is stored under
 * the name of its LocalDataKey. The public methods go through the private reified get and set
 * helpers, which pick the typed Settings accessor from the value's class, or through a remove
 * helper. The store is only resolved on first access.
 */
package io.ellarix.sdk.storage

import com.russhwolf.settings.Settings
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.storage.LocalDataKey.*

@EllarixInternalApi
class DefaultLocalDataProvider(
    _settings: Lazy<Settings>
) : LocalDataProvider {

    // Delegating to the Lazy delays creating the Settings until the first read or write, and every
    // later call uses that same instance.
    private val settings: Settings by _settings

    // ----------------------------------------------------------- Forbidden

    /**
     *  Get timestamp in ms of forbidden action
     */
    override fun getIsForbidden(): Long? = settings.get(IS_FORBIDDEN)

    /**
     * Set timestamp in ms of occuring forbidden action
     * @param forbiddenDate
     */
    override fun setIsForbidden(forbiddenDate: Long) = settings.set(IS_FORBIDDEN, forbiddenDate)

    // ----------------------------------------------------------- Last events

    override fun saveEventsImmediate(eventAsJson: String) {
        // Stored under LAST_EVENTS, apart from PENDING_EVENTS, so the two payloads are saved and
        // cleared independently. A new call replaces the previous string rather than appending to
        // it.
        settings.set(LAST_EVENTS, eventAsJson)
    }

    override fun getLastEvents(): String? = settings.get(LAST_EVENTS)

    override fun clearLastEvents() = settings.remove(LAST_EVENTS)

    // ------------------------------------------------------------- UserId

    override fun setUserId(userId: String) = settings.set(USER_ID, userId)

    override fun getUserId(): String? = settings.get(USER_ID)

    // --------------------------------------------------------- Meta / Crashes

    override fun getLastSessionId(): String? = settings.get(LAST_SESSION_ID)

    override fun saveLastSessionId(sessionId: String) = settings.set(LAST_SESSION_ID, sessionId)

    override fun clearLastSessionId() = settings.remove(LAST_SESSION_ID)

    override fun saveLastKotlinStackTrace(stackTrace: String) = settings.set(LAST_KOTLIN_STACK_TRACE, stackTrace)

    override fun getLastKotlinStackTrace(): String? = settings.get(LAST_KOTLIN_STACK_TRACE)

    override fun clearLastKotlinStackTrace() = settings.remove(LAST_KOTLIN_STACK_TRACE)

    /**
     * Persist the token of the last delivered crash.
     */
    override fun saveLastDeliveredCrashToken(token: String) = settings.set(LAST_DELIVERED_CRASH_TOKEN, token)

    override fun getLastDeliveredCrashToken(): String? = settings.get(LAST_DELIVERED_CRASH_TOKEN)

    override fun savePendingEvents(eventAsJson: String) = settings.set(PENDING_EVENTS, eventAsJson)

    override fun getPendingEvents(): String? = settings.get(PENDING_EVENTS)

    override fun clearPendingEvents() = settings.remove(PENDING_EVENTS)

    override fun saveNativeCrashReport(data: String) = settings.set(LAST_NATIVE_CRASH_REPORT, data)

    override fun getNativeCrashReport(): String? = settings.get(LAST_NATIVE_CRASH_REPORT)

    override fun clearNativeCrashReport() = settings.remove(LAST_NATIVE_CRASH_REPORT)

    // --------------------------------------------------------- Utils

    override fun forceSynchronize() = settings.synchronize()

    // A missing counter reads as 0, not null, so callers always get a number.
    override fun getConnectivityIssues(): Int = settings.get(CONNECTIVITY_ISSUES) ?: 0

    // Reads the current count and then writes that count plus one. A stored 2 becomes 3, and an
    // absent key becomes 1.
    override fun incrementConnectivityIssues() =
        settings.set(CONNECTIVITY_ISSUES, getConnectivityIssues() + 1)

    override fun clearConnectivityIssues() = settings.remove(CONNECTIVITY_ISSUES)

    // Strings

    override fun getString(key: LocalDataKey): String? = settings.get(key)

    // Takes any LocalDataKey, so it writes into the same key names that the dedicated methods
    // above use.
    override fun setString(key: LocalDataKey, value: String) = settings.set(key, value)

    // Removing

    override fun remove(key: LocalDataKey) = settings.remove(key)

    // Clears every entry in the Settings store, not just the keys named in this class.
    override fun clearAll() = settings.clear()

    // region Extensions

    /**
     * Inner get for supported types
     */
    private inline fun <reified T> Settings.get(key: LocalDataKey): T? {
        // T is fixed at each call site by the declared return type. For example, getIsForbidden's
        // Long? selects getLongOrNull, and getConnectivityIssues selects getIntOrNull. Any type
        // outside these six throws IllegalArgumentException. An absent key returns null.
        return when (T::class) {
            Int::class -> settings.getIntOrNull(key.name) as T?
            Long::class -> settings.getLongOrNull(key.name) as T?
            String::class -> settings.getStringOrNull(key.name) as T?
            Float::class -> settings.getFloatOrNull(key.name) as T?
            Double::class -> settings.getDoubleOrNull(key.name) as T?
            Boolean::class -> settings.getBooleanOrNull(key.name) as T?
            else -> throw IllegalArgumentException("Invalid type!")
        }
    }

    /**
     * Inner set function for supported types
     */
    private inline fun <reified T> Settings.set(key: LocalDataKey, value: T) {
        // A null value deletes the key instead of storing anything, so a later get returns null.
        if (value == null) {
            settings.remove(key.name)
        } else {
            // The branch is chosen from the reified T, not from the runtime class of value, and
            // each branch writes under key.name.
            when (T::class) {
                Int::class -> settings.putInt(key.name, value as Int)
                Long::class -> settings.putLong(key.name, value as Long)
                String::class -> settings.putString(key.name, value as String)
                Float::class -> settings.putFloat(key.name, value as Float)
                Double::class -> settings.putDouble(key.name, value as Double)
                Boolean::class -> settings.putBoolean(key.name, value as Boolean)
                else -> throw IllegalArgumentException("Invalid type!")
            }
        }
    }

    /**
     * Remove item in settings from key parameter
     */
    private fun Settings.remove(key: LocalDataKey) {
        // Removes by the key's name, the same string that get and set use, so it deletes exactly
        // what they wrote.
        settings.remove(key.name)
    }

    // endregion
}
