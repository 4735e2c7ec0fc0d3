package io.ellarix.sdk

import io.ellarix.sdk.EllarixConfigRegistry.GeneratedConfig
import io.ellarix.sdk.EllarixConfigSelector.MatchTier
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class ConfigRegistryTest {
    private val reg = EllarixConfigRegistry

    @After fun resetRegistry() = reg.reset()

    private fun cfg(key: String, pkg: String? = null, flavor: String? = null, default: Boolean = false) =
        GeneratedConfig(key, "1.0", appId = "app-$key", applicationPackageName = pkg, flavor = flavor, isDefault = default)

    private val free = cfg("K-FREE", "com.app", "free")
    private val paid = cfg("K-PAID", "com.app", "paid")
    private val beta = cfg("K-BETA", "com.app.beta")
    private val fallback = cfg("K-DEF", default = true)
    private val all = listOf(free, paid, beta, fallback)

    /** J9: the generated keys are registered, then the Android setup asks for the key of its variant. */
    @Test fun generatedKeysGiveTheKeyOfTheRuntimeVariant() {
        assertTrue(reg.registerAll(all))
        assertEquals("K-PAID", reg.resolveApiKeyOverride(null, "com.app", "paid"))
    }

    @Test fun selectionTiersInPriorityOrder() {
        reg.registerAll(all)
        fun pick(pkg: String?, vararg flavors: String) =
            reg.resolveConfigSelection(pkg, flavors.toList()).let { it.selected to it.tier }
        // a unique package wins whatever the flavor; constraints are trimmed
        assertEquals(beta to MatchTier.PACKAGE_ONLY, pick(" com.app.beta ", "paid"))
        // a shared package: the first flavor candidate with a match decides, blanks are skipped
        assertEquals(paid to MatchTier.PACKAGE_AND_FLAVOR, pick("com.app", " ", "paidDebug", "paid", "free"))
        // no flavor match, or no package match: the default
        assertEquals(fallback to MatchTier.DEFAULT_FALLBACK, pick("com.app", "other"))
        assertEquals(fallback, reg.resolveConfig("com.unknown", "paid"))
        reg.reset(); reg.registerAll(listOf(free, paid))
        assertEquals(null to MatchTier.NONE, pick("com.app"))
        // a single key is always taken, even for another variant
        reg.reset(); reg.registerAll(listOf(free))
        assertEquals(free to MatchTier.PACKAGE_AND_FLAVOR, pick("com.other", "paid"))
    }

    @Test fun ambiguousMatchesSelectNothingAndListTheConflict() {
        val keys = listOf(free, free.copy(apiKey = "K-FREE2"), fallback, fallback.copy(apiKey = "K-DEF2"))
        val selector = { c: GeneratedConfig ->
            EllarixConfigSelector.normalizeSelector(c.applicationPackageName, c.flavor, c.isDefault, c.apiKey)
        }
        val byFlavor = EllarixConfigSelector.selectForVariant(keys, selector, "com.app", "free")
        assertEquals(EllarixConfigSelector.SelectionResult(null, MatchTier.PACKAGE_AND_FLAVOR, keys.take(2)), byFlavor)
        val byDefault = EllarixConfigSelector.selectForVariant(keys, selector, "com.app", "paid")
        assertEquals(EllarixConfigSelector.SelectionResult(null, MatchTier.DEFAULT_FALLBACK, keys.drop(2)), byDefault)
    }

    @Test fun invalidListsAreRejectedAndLeaveTheRegistryOpen() {
        val twoDefaults = assertThrows(IllegalArgumentException::class.java) {
            reg.registerAll(listOf(fallback, beta.copy(isDefault = true)))
        }
        assertTrue(twoDefaults.message!!, twoDefaults.message!!.contains("isDefault=true. AppIds: app-K-DEF, app-K-BETA."))
        // signatures are compared after trimming: a blank flavor is no flavor
        val duplicate = assertThrows(IllegalArgumentException::class.java) {
            reg.registerAll(listOf(beta, cfg("K-X", " com.app.beta", " ")))
        }
        assertTrue(duplicate.message!!, duplicate.message!!.contains("appId='app-K-X' package='com.app.beta' flavor='<any-flavor>'"))
        assertThrows(IllegalArgumentException::class.java) { reg.registerAll(all, cfg("K-NOT-LISTED")) }
        assertFalse(reg.isConfigured)

        assertTrue(reg.registerAll(all, paid))
        assertEquals(paid, reg.config)
        // the first registration wins
        assertFalse(reg.registerAll(listOf(free)))
        assertFalse(reg.register("K-LATE", "2.0"))
        assertEquals(paid, reg.config)
    }

    @Test fun keyOverrideRules() {
        reg.registerAll(listOf(free, paid))
        assertNull(reg.config)
        // a manual key has priority; the selected key is not returned again
        assertNull(reg.resolveApiKeyOverride("MANUAL", "com.app", "paid"))
        assertNull(reg.resolveApiKeyOverride("K-PAID", "com.app", "paid"))
        assertEquals("K-PAID", reg.resolveApiKeyOverride("K-FREE", "com.app", "paid"))
        assertNull(reg.resolveApiKeyOverride(null, "com.app", "other"))
        // a blank key falls back to the first registered config when none is active
        assertEquals("K-FREE", reg.resolveBlankApiKeyFromRegistry(" "))
        assertNull(reg.resolveBlankApiKeyFromRegistry("MANUAL"))

        reg.reset(); reg.registerAll(listOf(free, paid.copy(apiKey = " ")))
        assertNull(reg.resolveApiKeyOverride("K-FREE", "com.app", "paid"))
        // a single config leaves the caller's key alone
        reg.reset(); reg.register("K-ONE", "1.0", applicationPackageName = "com.app")
        assertNull(reg.resolveApiKeyOverride(null, "com.other"))
        assertEquals("K-ONE", reg.resolveBlankApiKeyFromRegistry(null))
    }
}
