/*
 * Each variant keeps the arguments of one EllarixCore call, and apply forwards them unchanged to
 * the matching core method, so stored actions can be replayed against a core later.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi

/** Consent/identity actions requested before boot and applied to a [EllarixCore]. */
@EllarixInternalApi
sealed interface PendingPreBootAction {
    fun apply(core: EllarixCore)

    data class SetConsent(val consent: EllarixConsent) : PendingPreBootAction {
        override fun apply(core: EllarixCore) { core.setConsent(consent) }
    }

    data class SetUserId(val userId: String) : PendingPreBootAction {
        override fun apply(core: EllarixCore) { core.setUserId(userId) }
    }

    /**
     * Carries no arguments, so one shared object is enough.
     */
    data object ForgetMe : PendingPreBootAction {
        override fun apply(core: EllarixCore) { core.forgetMe() }
    }
}
