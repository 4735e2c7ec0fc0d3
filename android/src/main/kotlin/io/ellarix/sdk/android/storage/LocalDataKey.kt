/*
 * Lists five keys that name values the SDK keeps in local storage.
 */
package io.ellarix.sdk.android.storage

internal enum class LocalDataKey {
    IS_FORBIDDEN,
    LAST_EVENTS,
    LAST_SESSION_ID,
    USER_ID,
    LAST_KOTLIN_STACK_TRACE
}
