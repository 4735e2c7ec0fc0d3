/*
 * Chooses one configuration entry from a caller's list of keys for a build. Each key is mapped
 * through a caller-supplied function to a Selector holding an optional package name, an optional
 * flavor and a default flag, and constraint strings are trimmed, with blanks becoming null, before
 * any comparison. The Android helpers build an ordered list of flavor strings from a variant's
 * name, flavor token and build type. selectForVariant tries those strings in order against the
 * keys that match the package, then falls back to the single default. validate reports several
 * defaults or repeated package/flavor pairs, and each result carries its match tier plus any tied
 * keys.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import java.util.Locale

@EllarixInternalApi
object EllarixConfigSelector {

    /**
     * Matching criteria for one key: a null package or flavor leaves that dimension unconstrained,
     * and label is not used by any matching in this object.
     */
    data class Selector(
        val applicationPackageName: String? = null,
        val flavor: String? = null,
        val isDefault: Boolean = false,
        val label: String
    )

    /**
     * The multi-key path of selectForVariant returns only PACKAGE_ONLY, PACKAGE_AND_FLAVOR,
     * DEFAULT_FALLBACK or NONE; SINGLE_UNCONSTRAINED and FLAVOR_ONLY come only from singleKeyTier.
     */
    enum class MatchTier {
        SINGLE_UNCONSTRAINED,
        PACKAGE_AND_FLAVOR,
        PACKAGE_ONLY,
        FLAVOR_ONLY,
        DEFAULT_FALLBACK,
        NONE
    }

    enum class ValidationIssueCode {
        MULTIPLE_DEFAULTS,
        UNCONSTRAINED_NON_DEFAULT_IN_MULTI_KEY,
        DUPLICATE_SELECTOR_SIGNATURE
    }

    data class ValidationIssue<T>(
        val code: ValidationIssueCode,
        val entries: List<T>
    )

    /**
     * selected is null whenever conflicting is non-empty, and also when nothing matched, which
     * gives tier NONE.
     */
    data class SelectionResult<T>(
        val selected: T? = null,
        val tier: MatchTier = MatchTier.NONE,
        val conflicting: List<T> = emptyList()
    )

    /**
     * Examples: " eu " gives "eu", while "   " and null both give null.
     */
    fun normalizeConstraint(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Joins product flavor names in the given order into one token, capitalizing every name after the first, e.g.
     * `["eu", "full"]` → `euFull`. Blank names are skipped; returns null when none remain.
     */
    fun canonicalFlavorToken(productFlavors: List<String>): String? {
        val cleaned = productFlavors.mapNotNull { normalizeConstraint(it) }
        if (cleaned.isEmpty()) return null
        if (cleaned.size == 1) return cleaned.single()
        return cleaned.first() + cleaned.drop(1).joinToString(separator = "") {
            // Locale.ROOT keeps capitalization independent of the default locale; for example ["
            // eu ", "", "full"] becomes eu + Full = euFull.
            if (it.isEmpty()) it else it.replaceFirstChar { c -> c.uppercase(Locale.ROOT) }
        }
    }

    /**
     * Variant-specific strings to try before falling back to default, in priority order (non-null, de-duped):
     * variant name, then `productFlavor + BuildType` (or the build type alone when there is no product flavor),
     * then the product flavor.
     *
     * @param productFlavorToken Result of [canonicalFlavorToken] for multiple flavors; for a single flavor pass that flavor.
     */
    fun androidVariantFlavorCandidates(
        variantName: String?,
        productFlavorToken: String?,
        buildTypeName: String?
    ): List<String> {
        val out = mutableListOf<String>()
        fun add(value: String?) {
            normalizeConstraint(value)?.let { out.add(it) }
        }
        // The order of the add calls sets the priority: the full variant name is tried first and
        // the flavor alone last.
        add(variantName)
        val pf = normalizeConstraint(productFlavorToken)
        val bt = normalizeConstraint(buildTypeName)
        when {
            pf != null && bt != null -> {
                // Example: pf "euFull" with bt "debug" adds "euFullDebug". With no flavor only the
                // build type, such as "release", is added, and with no build type this step adds
                // nothing.
                val btCap = if (bt.isEmpty()) bt else bt.replaceFirstChar { ch -> ch.uppercase(Locale.ROOT) }
                add(pf + btCap)
            }
            pf == null && bt != null -> add(bt)
        }
        add(pf)
        // distinct drops the usual repeat where the variant name equals flavor plus build type:
        // ("euFullDebug", "euFull", "debug") yields [euFullDebug, euFull].
        return out.distinct()
    }

    fun normalizeSelector(
        applicationPackageName: String?,
        flavor: String?,
        isDefault: Boolean,
        label: String
    ): Selector {
        return Selector(
            applicationPackageName = normalizeConstraint(applicationPackageName),
            flavor = normalizeConstraint(flavor),
            isDefault = isDefault,
            label = label
        )
    }

    /**
     * Selectors are compared exactly as the function returns them; normalizeSelector trims values,
     * so with it " a " and "a" collide. associateWith keeps one map entry per equal key.
     */
    fun <T> validate(keys: List<T>, selector: (T) -> Selector): List<ValidationIssue<T>> {
        if (keys.isEmpty()) return emptyList()

        val issues = mutableListOf<ValidationIssue<T>>()
        val normalizedByKey = keys.associateWith(selector)

        // This counts from the key list, so an equal key listed twice is counted twice here even
        // though the map holds it once.
        val defaultEntries = keys.filter { normalizedByKey.getValue(it).isDefault }
        if (defaultEntries.size > 1) {
            issues.add(
                ValidationIssue(
                    code = ValidationIssueCode.MULTIPLE_DEFAULTS,
                    entries = defaultEntries
                )
            )
        }

        // Keys are grouped by the (package, flavor) pair, so two keys with both values null also
        // count as duplicates. Every key of each repeated group goes into one shared issue.
        val duplicateEntries = normalizedByKey.entries
            .groupBy { it.value.applicationPackageName to it.value.flavor }
            .values
            .filter { it.size > 1 }
            .flatten()
            .map { it.key }

        if (duplicateEntries.isNotEmpty()) {
            issues.add(
                ValidationIssue(
                    code = ValidationIssueCode.DUPLICATE_SELECTOR_SIGNATURE,
                    entries = duplicateEntries
                )
            )
        }

        return issues
    }

    fun <T> selectForVariant(
        keys: List<T>,
        selector: (T) -> Selector,
        applicationPackageName: String?,
        flavor: String?
    ): SelectionResult<T> {
        // A blank or null flavor becomes an empty candidate list, so only package and default
        // matching apply.
        return selectForVariant(
            keys = keys,
            selector = selector,
            applicationPackageName = applicationPackageName,
            flavorCandidates = normalizeConstraint(flavor)?.let { listOf(it) } ?: emptyList()
        )
    }

    /**
     * Like [selectForVariant] but tries each of [flavorCandidates] in order to refine the package matches.
     */
    fun <T> selectForVariant(
        keys: List<T>,
        selector: (T) -> Selector,
        applicationPackageName: String?,
        flavorCandidates: List<String>
    ): SelectionResult<T> {
        if (keys.isEmpty()) return SelectionResult()

        val normalizedByKey = keys.associateWith(selector)
        val pkg = normalizeConstraint(applicationPackageName)
        // Candidates are normalized and de-duplicated but keep their order, which is the priority
        // order from androidVariantFlavorCandidates.
        val flavorList = flavorCandidates.mapNotNull { normalizeConstraint(it) }.distinct()

        // A lone key is selected whatever its package or flavor; its tier only describes its
        // constraints.
        val only = keys.singleOrNull()
        if (only != null) {
            return SelectionResult(
                selected = only,
                tier = singleKeyTier(normalizedByKey.getValue(only))
            )
        }

        // With no package given nothing counts as a package match, so the flavor loop finds
        // nothing and only defaults remain.
        val packageMatches = if (pkg != null) {
            keys.filter { normalizedByKey.getValue(it).applicationPackageName == pkg }
        } else {
            emptyList()
        }

        // A unique package match wins before any flavor is checked, even if its flavor differs
        // from every candidate.
        if (packageMatches.size == 1) {
            return SelectionResult(
                selected = packageMatches.single(),
                tier = MatchTier.PACKAGE_ONLY
            )
        }

        // Flavors only narrow keys that already share the package, and the first candidate with
        // any match decides. Example: with candidates [euFullDebug, euFull] and two package keys
        // whose flavors are euFull and null, euFullDebug finds nothing and euFull selects that
        // key.
        for (candidate in flavorList) {
            val packageFlavorMatches = packageMatches.filter { normalizedByKey.getValue(it).flavor == candidate }
            // Two or more keys with this package and flavor form a tie and are returned as
            // conflicting rather than choosing one.
            if (packageFlavorMatches.size > 1) {
                return SelectionResult(
                    selected = null,
                    tier = MatchTier.PACKAGE_AND_FLAVOR,
                    conflicting = packageFlavorMatches
                )
            }
            packageFlavorMatches.singleOrNull()?.let {
                return SelectionResult(selected = it, tier = MatchTier.PACKAGE_AND_FLAVOR)
            }
        }

        // The default fallback looks at all keys, not just the package matches.
        val defaultMatches = keys.filter { normalizedByKey.getValue(it).isDefault }
        return when {
            defaultMatches.size > 1 -> SelectionResult(
                selected = null,
                tier = MatchTier.DEFAULT_FALLBACK,
                conflicting = defaultMatches
            )
            defaultMatches.size == 1 -> SelectionResult(
                selected = defaultMatches.single(),
                tier = MatchTier.DEFAULT_FALLBACK
            )
            else -> SelectionResult()
        }
    }

    fun <T> selectForNonVariantCurrentConfig(
        keys: List<T>,
        selector: (T) -> Selector
    ): SelectionResult<T> {
        // With no package or flavor the result is the only key, else the single default, else a
        // tie among defaults, else none.
        return selectForVariant(
            keys = keys,
            selector = selector,
            applicationPackageName = null,
            flavorCandidates = emptyList()
        )
    }

    /**
     * Classifies a lone key's constraints for reporting only; it does not affect whether that key
     * is chosen.
     */
    private fun singleKeyTier(selector: Selector): MatchTier {
        return when {
            selector.applicationPackageName == null && selector.flavor == null ->
                MatchTier.SINGLE_UNCONSTRAINED
            selector.applicationPackageName != null && selector.flavor != null ->
                MatchTier.PACKAGE_AND_FLAVOR
            selector.applicationPackageName != null ->
                MatchTier.PACKAGE_ONLY
            else ->
                MatchTier.FLAVOR_ONLY
        }
    }
}
