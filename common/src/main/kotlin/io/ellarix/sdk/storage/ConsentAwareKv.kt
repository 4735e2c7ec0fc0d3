package io.ellarix.sdk.storage

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.config.ConsentState

/**
 * Consent-aware key-value routing layer.
 *
 * Dual-key (consent-aware + normal) storage pattern. Used to store data
 * BEFORE consent resolution; on resolution the data migrates between keys.
 *
 * Consent-aware data (consent-pending state) writes to [consentAwareKey]; on grant the
 * data is promoted to [legacyKey]; on denial it is dropped. If no consent signal is
 * configured (`consentRequired == false`), data writes directly to [legacyKey].
 *
 * @property legacyKey Normal key (used after consent granted, or when consent not required).
 * @property consentAwareKey Compound key (used while consent state is pending or unresolved).
 * @property provider Underlying key-value store backend.
 */
@EllarixInternalApi
internal class ConsentAwareKv(
    private val legacyKey: LocalDataKey,
    private val consentAwareKey: LocalDataKey,
    private val provider: LocalDataProvider,
) {
    /**
     * Writes [value] under the appropriate key based on [consent] and [consentRequired].
     *
     * Routing rules:
     * - If [consentRequired] is `false`, write always goes to [legacyKey].
     * - If [consent] is [ConsentState.GRANTED], write goes to [legacyKey].
     * - If [consent] is [ConsentState.NOT_GRANTED], the write is dropped (caller should not record).
     * - Otherwise, write goes to [consentAwareKey].
     */
    fun write(value: String, consent: ConsentState, consentRequired: Boolean) {
        // consentRequired is checked first, so NOT_GRANTED still writes to legacyKey when consent
        // isn't required.
        val key = when {
            !consentRequired -> legacyKey
            consent == ConsentState.GRANTED -> legacyKey
            // Leaves write entirely; neither key is touched and any existing values stay as they
            // are.
            consent == ConsentState.NOT_GRANTED -> return
            else -> consentAwareKey
        }
        provider.setString(key, value)
    }

    /**
     * Reads the data for the given [consent] state.
     *
     * If [consentRequired] is `false`, [consentAwareKey] is ignored (and any stale
     * consent-aware data is cleared). If consent is required but not granted, any legacy
     * data is cleared and the consent-aware value is returned. If consent is granted,
     * the legacy value is returned.
     */
    fun read(consent: ConsentState, consentRequired: Boolean): String? {
        // Both keys are read before branching so the one that no longer applies can be removed.
        val legacyValue = provider.getString(legacyKey)
        val consentAwareValue = provider.getString(consentAwareKey)

        // Reading has side effects: it deletes whichever key the current state makes stale.
        return when {
            // Consent NOT required: ignore consent-aware key, drop any stale data.
            !consentRequired -> {
                if (consentAwareValue != null) {
                    provider.remove(consentAwareKey)
                }
                legacyValue
            }

            // Consent required and not granted: drop any stale legacy data.
            consent != ConsentState.GRANTED -> {
                if (legacyValue != null) {
                    provider.remove(legacyKey)
                }
                // Consent-aware value acts as the buffer before consent resolves.
                consentAwareValue
            }

            // Consent granted: legacy wins.
            else -> {
                // The consent-aware value is neither returned nor removed here. Only
                // promoteConsentAwareToLegacy moves it.
                legacyValue
            }
        }
    }

    /**
     * Promotes buffered consent-aware data into [legacyKey] (the consent-granted path).
     *
     * If [replaceLegacy] is `true`, the consent-aware value replaces any value previously
     * stored under [legacyKey]. If `false`, an existing legacy value is kept.
     * The consent-aware value is removed in both cases.
     *
     * No-op if [consentAwareKey] has no value.
     */
    fun promoteConsentAwareToLegacy(replaceLegacy: Boolean) {
        val buffered = provider.getString(consentAwareKey) ?: return
        // With replaceLegacy false and a legacy value present, the buffered value is still removed
        // below, so it is discarded.
        if (replaceLegacy || provider.getString(legacyKey) == null) {
            provider.setString(legacyKey, buffered)
        }
        // Removing after setString means a setString that throws leaves the buffer in place for a
        // retry.
        provider.remove(consentAwareKey)
    }

    /**
     * Clears both [legacyKey] and [consentAwareKey], typically called on consent revocation
     * to drop any pending or already-recorded data.
     */
    fun clear() {
        provider.remove(legacyKey)
        provider.remove(consentAwareKey)
    }
}
