package io.ellarix.sdk.storage

import io.ellarix.annotation.EllarixInternalApi

/**
 * Interface for persistent local data storage operations.
 *
 * Provides methods to store and retrieve various types of data that need to persist
 * across app sessions, including user status, events, stack traces, and crash reports.
 */
@EllarixInternalApi
public interface LocalDataProvider {
    /** Retrieves the timestamp when the user was marked as forbidden, or null if not forbidden */
    public fun getIsForbidden(): Long?

    /** Sets the timestamp when the user was marked as forbidden */
    public fun setIsForbidden(forbiddenDate: Long)

    /** Saves events immediately */
    public fun saveEventsImmediate(eventAsJson: String)

    /** Retrieves the last generated events as JSON, or null if none exist */
    public fun getLastEvents(): String?

    /** Clears the last events data */
    public fun clearLastEvents()

    /** Stores the current user ID */
    public fun setUserId(userId: String)

    /** Retrieves the current user ID, or null if not set */
    public fun getUserId(): String?

    /** Retrieves the last session ID, or null if not set */
    public fun getLastSessionId(): String?

    /** Stores the current session ID */
    public fun saveLastSessionId(sessionId: String)

    /** Clears the last session ID */
    public fun clearLastSessionId()

    /** Saves a Kotlin stack trace for crash reporting */
    public fun saveLastKotlinStackTrace(stackTrace: String)

    /** Retrieves the last Kotlin stack trace as JSON, or null if none exists */
    public fun getLastKotlinStackTrace(): String?

    /** Clears the last Kotlin stack trace */
    public fun clearLastKotlinStackTrace()

    /**
     * Saves the `integrity.token` of the most recently delivered crash report.
     *
     * Default no-op for platform providers that don't implement crash detection.
     */
    public fun saveLastDeliveredCrashToken(token: String) {}

    /** Returns the token of the last successfully delivered crash report, or null. */
    public fun getLastDeliveredCrashToken(): String? = null

    /** Saves high-priority pending events */
    public fun savePendingEvents(eventAsJson: String)

    /** Retrieves high-priority pending events as JSON, or null if none exist */
    public fun getPendingEvents(): String?

    /** Clears high-priority pending events */
    public fun clearPendingEvents()

    /** Saves a native crash report */
    public fun saveNativeCrashReport(data: String)

    /** Retrieves the last native crash report, or null if none exists */
    public fun getNativeCrashReport(): String?

    /** Clears the last native crash report */
    public fun clearNativeCrashReport()

    /** Forces immediate synchronization of all stored data to persistent storage */
    public fun forceSynchronize()

    /** Returns the current number of connectivity issues */
    public fun getConnectivityIssues(): Int = 0

    /** Increments the connectivity issues counter */
    public fun incrementConnectivityIssues() {}

    /** Clears the connectivity issues counter */
    public fun clearConnectivityIssues() {}

    // ================================================================================
    // String-based API (adapter)
    // ================================================================================

    /**
     * Reads the raw string content previously stored under [key].
     * Returns null if no value has been persisted.
     */
    public fun getString(key: LocalDataKey): String? = when (key) {
        // This when has no else, so adding a LocalDataKey entry does not compile until a mapping
        // is chosen here, in setString and in remove. Only four keys bridge to typed getters.
        LocalDataKey.LAST_EVENTS -> getLastEvents()
        LocalDataKey.PENDING_EVENTS -> getPendingEvents()
        LocalDataKey.LAST_KOTLIN_STACK_TRACE -> getLastKotlinStackTrace()
        LocalDataKey.LAST_NATIVE_CRASH_REPORT -> getNativeCrashReport()
        // Keys without a string mapping in this default implementation.
        LocalDataKey.LAST_DELIVERED_CRASH_TOKEN -> null
        LocalDataKey.CONSENT_STATE -> null
        // With these defaults, ConsentAwareKv buffers nothing. A provider must override getString,
        // setString and remove for the consent-aware keys to persist them.
        LocalDataKey.PENDING_EVENTS_CONSENT_AWARE -> null
        LocalDataKey.LAST_EVENTS_CONSENT_AWARE -> null
        LocalDataKey.LAST_KOTLIN_STACK_TRACE_CONSENT_AWARE -> null
        LocalDataKey.LAST_NATIVE_CRASH_REPORT_CONSENT_AWARE -> null
        // These keys have typed accessors but no string bridge. For example, getString(USER_ID)
        // returns null even after setUserId.
        LocalDataKey.LAST_SESSION_ID -> null
        LocalDataKey.USER_ID -> null
        LocalDataKey.IS_FORBIDDEN -> null
        LocalDataKey.CONNECTIVITY_ISSUES -> null
    }

    /**
     * Persists [value] under [key]. Bridges to the corresponding typed
     * setter on this provider.
     */
    public fun setString(key: LocalDataKey, value: String) {
        when (key) {
            // saveEventsImmediate is the only typed setter for LAST_EVENTS, so string writes
            // persist immediately.
            LocalDataKey.LAST_EVENTS -> saveEventsImmediate(value)
            LocalDataKey.PENDING_EVENTS -> savePendingEvents(value)
            LocalDataKey.LAST_KOTLIN_STACK_TRACE -> saveLastKotlinStackTrace(value)
            LocalDataKey.LAST_NATIVE_CRASH_REPORT -> saveNativeCrashReport(value)
            // Keys without a string mapping in this default implementation.
            LocalDataKey.LAST_DELIVERED_CRASH_TOKEN -> Unit
            LocalDataKey.CONSENT_STATE -> Unit
            // Writes to consent-aware keys are silently dropped in this default.
            LocalDataKey.PENDING_EVENTS_CONSENT_AWARE -> Unit
            LocalDataKey.LAST_EVENTS_CONSENT_AWARE -> Unit
            LocalDataKey.LAST_KOTLIN_STACK_TRACE_CONSENT_AWARE -> Unit
            LocalDataKey.LAST_NATIVE_CRASH_REPORT_CONSENT_AWARE -> Unit
            LocalDataKey.LAST_SESSION_ID -> Unit
            LocalDataKey.USER_ID -> Unit
            LocalDataKey.IS_FORBIDDEN -> Unit
            // The connectivity counter is an Int with no string form; only
            // incrementConnectivityIssues raises it.
            LocalDataKey.CONNECTIVITY_ISSUES -> Unit
        }
    }

    /**
     * Removes any persisted value for [key].
     */
    public fun remove(key: LocalDataKey) {
        when (key) {
            LocalDataKey.LAST_EVENTS -> clearLastEvents()
            LocalDataKey.PENDING_EVENTS -> clearPendingEvents()
            LocalDataKey.LAST_KOTLIN_STACK_TRACE -> clearLastKotlinStackTrace()
            LocalDataKey.LAST_NATIVE_CRASH_REPORT -> clearNativeCrashReport()
            // Keys without a string mapping — see `setString`.
            LocalDataKey.LAST_DELIVERED_CRASH_TOKEN -> Unit
            LocalDataKey.CONSENT_STATE -> Unit
            LocalDataKey.PENDING_EVENTS_CONSENT_AWARE -> Unit
            LocalDataKey.LAST_EVENTS_CONSENT_AWARE -> Unit
            LocalDataKey.LAST_KOTLIN_STACK_TRACE_CONSENT_AWARE -> Unit
            LocalDataKey.LAST_NATIVE_CRASH_REPORT_CONSENT_AWARE -> Unit
            // The session ID, user ID and forbidden timestamp survive remove and clearAll in this
            // default, even though clearLastSessionId exists.
            LocalDataKey.LAST_SESSION_ID -> Unit
            LocalDataKey.USER_ID -> Unit
            LocalDataKey.IS_FORBIDDEN -> Unit
            // Unlike getString and setString, remove does reach the connectivity counter, so
            // clearAll resets it.
            LocalDataKey.CONNECTIVITY_ISSUES -> clearConnectivityIssues()
        }
    }

    /**
     * Removes any persisted data across all [LocalDataKey] entries.
     *
     * Equivalent to a per-key [remove] over [LocalDataKey.entries].
     * Don't override [remove] to make it clear-all: `remove(USER_ID)` would then
     * silently delete every entry, contradicting the per-key contract.
     */
    public fun clearAll() {
        // Follows remove key by key, so overriding remove for one key automatically extends
        // clearAll to it.
        LocalDataKey.entries.forEach { remove(it) }
    }
}
