/*
 * Consent has exactly two states, granted or not granted.
 */
package io.ellarix.sdk

enum class EllarixConsent {
    GRANTED, NOT_GRANTED
}
