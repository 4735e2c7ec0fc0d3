package io.ellarix.sdk.storage

import io.ellarix.annotation.EllarixInternalApi

/**
 * Typed keys for local data storage.
 *
 * Provides type-safe identifiers for different types of data that can be persisted.
 */
@EllarixInternalApi
public enum class LocalDataKey {
    /** Key for storing whether the user is forbidden from using the SDK */
    IS_FORBIDDEN,

    /** Key for storing last generated events */
    LAST_EVENTS,

    /** Key for storing current session ID */
    LAST_SESSION_ID,

    /** Key for storing current user ID */
    USER_ID,

    /** Key for storing last Kotlin stack trace */
    LAST_KOTLIN_STACK_TRACE,

    /** Key for storing the integrity.token of the last successfully delivered crash report. */
    LAST_DELIVERED_CRASH_TOKEN,

    /** Key for storing pending (unsent) events with higher priority */
    PENDING_EVENTS,

    /** Key for storing last native crash report */
    LAST_NATIVE_CRASH_REPORT,

    /** Key for storing connectivity issues counter */
    CONNECTIVITY_ISSUES,

    /**
     * **Consent-aware group**: persisted consent state.
     */
    CONSENT_STATE,

    /**
     * **Consent-aware group (pending events)**: buffered events recorded while consent state
     * is pending/unspecified. On grant, promoted into [PENDING_EVENTS]; on denial, dropped.
     * See [ConsentAwareKv] for routing semantics.
     */
    PENDING_EVENTS_CONSENT_AWARE,

    /**
     * **Consent-aware group (last events)**: most recent flushed events recorded while consent
     * is pending/unspecified. On grant promoted into `LAST_EVENTS`; on denial dropped.
     */
    LAST_EVENTS_CONSENT_AWARE,

    /**
     * **Consent-aware group (last Kotlin stack trace)**: most recent stack trace recorded while
     * consent is pending/unspecified. On grant promoted into `LAST_KOTLIN_STACK_TRACE`;
     * on denial dropped.
     */
    LAST_KOTLIN_STACK_TRACE_CONSENT_AWARE,

    /**
     * **Consent-aware group (last native crash report)**: most recent native crash report
     * recorded while consent is pending/unspecified. On grant promoted into `LAST_NATIVE_CRASH_REPORT`;
     * on denial dropped.
     */
    LAST_NATIVE_CRASH_REPORT_CONSENT_AWARE,
}
