/*
 * Shared constant key under which the user ID property is stored.
 */
package io.ellarix.sdk.data

@Suppress("SpellCheckingInspection")
object Properties {
    const val USER_ID = "USER_ID"
}
