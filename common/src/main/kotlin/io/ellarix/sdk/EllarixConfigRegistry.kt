package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.logger.DefaultLogger

/**
 * Registry that stores compile-time generated configs and resolves the active one at runtime.
 */
object EllarixConfigRegistry {
    
    private val registryLogger = DefaultLogger()
    
    /**
     * This may stay null while _allConfigs is non-empty. The getters below fall back to the first
     * registered config.
     */
    @Volatile
    private var _config: GeneratedConfig? = null
    
    @Volatile
    private var _allConfigs: List<GeneratedConfig> = emptyList()

    @Volatile
    private var _variantOverride: AndroidVariantOverride? = null
    
    @Volatile
    private var _debugModeOverride: Boolean? = null
    
    // Boot mode, set via registerBootMode().
    @Volatile
    private var _autoInit: Boolean = true

    @Volatile
    private var _consentRequired: Boolean = false

    @Volatile
    private var _useDebugLogs: Boolean = false

    @Volatile
    private var _verboseHttpLogs: Boolean = false

    /**
     * Register a single config. First call wins; returns false if a config is already set.
     */
    @EllarixInternalApi
    fun register(
        apiKey: String,
        version: String,
        appId: String? = null,
        applicationPackageName: String? = null,
        configuredSite: String? = null,
        flavor: String? = null,
        buildConfigPackageName: String? = null,
        buildId: String? = null,
        isMinified: Boolean? = null
    ): Boolean {
        if (_allConfigs.isNotEmpty()) {
            return false
        }
        val config = GeneratedConfig(
            apiKey = apiKey,
            version = version,
            appId = appId,
            applicationPackageName = applicationPackageName,
            configuredSite = configuredSite,
            isDefault = false,
            flavor = flavor,
            buildConfigPackageName = buildConfigPackageName,
            buildId = buildId,
            isMinified = isMinified
        )
        // _allConfigs is written before _config, so a reader that sees a non-null _config also
        // sees the list that holds it.
        _allConfigs = listOf(config)
        _config = config
        return true
    }

    @EllarixInternalApi
    data class GeneratedConfig(
        val apiKey: String,
        val version: String,
        val appId: String? = null,
        val applicationPackageName: String? = null,
        val configuredSite: String? = null,
        val isDefault: Boolean = false,
        val flavor: String? = null,
        val buildConfigPackageName: String? = null,
        val buildId: String? = null,
        val isMinified: Boolean? = null
    )

    @EllarixInternalApi
    data class AndroidVariantOverride(
        val buildId: String? = null,
        val isMinified: Boolean? = null
    )

    /**
     * Register multiple configs.
     */
    @EllarixInternalApi
    fun registerAll(configs: List<GeneratedConfig>): Boolean {
        if (configs.isEmpty() || _allConfigs.isNotEmpty()) {
            return false
        }

        val stableConfigs = configs.toList()
        /**
         * Validation throws before any field is written, so a rejected list leaves the registry
         * unregistered and a later call can still succeed.
         */
        validateRegisteredConfigs(stableConfigs)
        _allConfigs = stableConfigs
        /**
         * With several configs and none marked isDefault, _config stays null but the call still
         * returns true. Selection then happens per call through resolveConfig.
         */
        _config = if (stableConfigs.size == 1) {
            stableConfigs.firstOrNull()
        } else {
            stableConfigs.firstOrNull { it.isDefault }
        }
        return true
    }

    /**
     * Register multiple configs and optionally pin the current active one.
     */
    @EllarixInternalApi
    fun registerAll(
        configs: List<GeneratedConfig>,
        currentConfig: GeneratedConfig?
    ): Boolean {
        if (configs.isEmpty() || _allConfigs.isNotEmpty()) {
            return false
        }

        val stableConfigs = configs.toList()
        validateRegisteredConfigs(stableConfigs)

        // The candidate is matched by data-class equality. require throws IllegalArgumentException
        // before any state changes.
        val current = currentConfig?.let { candidate ->
            val match = stableConfigs.firstOrNull { it == candidate }
            require(match != null) { "Current config must be one of the registered configs" }
            match
        }
        _allConfigs = stableConfigs
        _config = current ?: if (stableConfigs.size == 1) {
            stableConfigs.firstOrNull()
        } else {
            stableConfigs.firstOrNull { it.isDefault }
        }
        return true
    }

    /**
     * Register Android-only build metadata override.
     * Only the first registration is kept.
     */
    @EllarixInternalApi
    fun registerAndroidVariantOverride(
        buildId: String?,
        isMinified: Boolean?
    ): Boolean {
        // An override with both values null still blocks later registrations. Its nulls then fall
        // through to the config in the getters.
        if (_variantOverride != null) {
            return false
        }
        _variantOverride = AndroidVariantOverride(
            buildId = buildId,
            isMinified = isMinified
        )
        return true
    }

    /**
     * Find the matching config for the runtime package value.
     */
    @EllarixInternalApi
    fun resolveConfig(packageName: String?): GeneratedConfig? {
        // The cast pins the String? overload. A null flavor then becomes an empty candidate list
        // through listOfNotNull.
        return resolveConfig(packageName, null as String?)
    }

    /**
     * Find the matching config for runtime package/flavor values.
     * Returns null when there are no generated configs or no config matches.
     */
    @EllarixInternalApi
    fun resolveConfig(
        packageName: String?,
        flavor: String?
    ): GeneratedConfig? {
        return resolveConfig(packageName, listOfNotNull(flavor))
    }

    /**
     * Find the matching config for runtime package/flavor values.
     * Returns null when there are no generated configs or no config matches.
     */
    @EllarixInternalApi
    fun resolveConfig(
        packageName: String?,
        flavorCandidates: List<String>
    ): GeneratedConfig? {
        return resolveConfigSelection(packageName, flavorCandidates).selected
    }

    /**
     * Resolve the runtime config selection, including any selector-engine metadata.
     * Logs a warning when the selection is ambiguous.
     */
    @EllarixInternalApi
    fun resolveConfigSelection(
        packageName: String?,
        flavorCandidates: List<String>
    ): EllarixConfigSelector.SelectionResult<GeneratedConfig> {
        val selection = EllarixConfigSelector.selectForVariant(
            keys = _allConfigs,
            selector = ::selectorFor,
            applicationPackageName = packageName,
            flavorCandidates = flavorCandidates
        )

        if (selection.conflicting.isNotEmpty()) {
            val normalizedFlavors = flavorCandidates.ifEmpty { listOf("<none>") }
            registryLogger.w("[EllarixConfigRegistry] Ambiguous runtime config resolution for package='${packageName?.ifBlank { "<none>" } ?: "<none>"}', flavorCandidates='${normalizedFlavors.joinToString(" -> ")}'. Conflicting appIds: ${selection.conflicting.joinToString(", ") { it.appId ?: "<no-appId>" }}.")
        }

        return selection
    }

    /**
     * For multi-config.
     */
    @EllarixInternalApi
    fun resolveApiKeyOverride(
        currentApiKey: String?,
        packageName: String
    ): String? {
        return resolveApiKeyOverride(currentApiKey, packageName, null as String?)
    }

    /**
     * For multi-config.
     */
    @EllarixInternalApi
    fun resolveApiKeyOverride(
        currentApiKey: String?,
        packageName: String,
        flavor: String?
    ): String? {
        return resolveApiKeyOverride(currentApiKey, packageName, listOfNotNull(flavor))
    }

    /**
     * Returns the API key of the config selected for the runtime package/flavor candidates,
     * or null when there is nothing to override.
     */
    @EllarixInternalApi
    fun resolveApiKeyOverride(
        currentApiKey: String?,
        packageName: String,
        flavorCandidates: List<String>
    ): String? {
        // With zero or one config there is nothing to choose between, so the caller's key stands.
        if (_allConfigs.size <= 1) return null

        // A null key is never in the generated list and does not count as manual, so a null or
        // blank key falls through to selection. With keys A and B, a current key "X" returns null,
        // A with B selected returns B, and A with A selected returns null.
        val isCurrentGeneratedKey = currentApiKey in _allConfigs.map { it.apiKey }
        val hasManualApiKey = !currentApiKey.isNullOrBlank() && !isCurrentGeneratedKey

        // If the current key is not a generated config key,
        // It means that a manual apiKey was passed.
        // We have priority.
        if (hasManualApiKey) return null

        val selection = resolveConfigSelection(packageName, flavorCandidates)
        if (selection.selected == null) {
            return null
        }

        // A blank generated key never replaces the current one, and returning the same key would
        // change nothing.
        if (selection.selected.apiKey.isBlank() || selection.selected.apiKey == currentApiKey) {
            return null
        }
        return selection.selected.apiKey
    }

    /**
     * When the current API key is blank, returns the generated API key of the selected
     * config, or of the first registered one.
     */
    @EllarixInternalApi
    fun resolveBlankApiKeyFromRegistry(currentApiKey: String?): String? {
        if (!currentApiKey.isNullOrBlank()) return null

        // Falls back to the first registered config when no default was selected. A blank
        // generated key gives null.
        val generated = _config?.apiKey ?: _allConfigs.firstOrNull()?.apiKey
        return generated?.takeIf { it.isNotBlank() }
    }

    @EllarixInternalApi
    fun hasMultipleConfigs(): Boolean = _allConfigs.size > 1

    // ------ Getters

    @EllarixInternalApi
    val config: GeneratedConfig?
        get() = _config

    /** Check if any config is registered */
    @EllarixInternalApi
    val isConfigured: Boolean
        get() = _allConfigs.isNotEmpty()
    
    /** Get the configured site from the selected config */
    @EllarixInternalApi
    val configuredSite: String?
        get() = _config?.configuredSite ?: _allConfigs.firstOrNull()?.configuredSite

    @EllarixInternalApi
    val buildId: String?
        get() = (_variantOverride?.buildId ?: _config?.buildId ?: _allConfigs.firstOrNull()?.buildId)
            ?.takeIf { it.isNotBlank() }

    @EllarixInternalApi
    fun getIsMinified(): Boolean? =
        _variantOverride?.isMinified ?: _config?.isMinified ?: _allConfigs.firstOrNull()?.isMinified

    @EllarixInternalApi
    val buildConfigPackageName: String?
        get() = _config?.buildConfigPackageName
            ?: _allConfigs
                .mapNotNull { EllarixConfigSelector.normalizeConstraint(it.buildConfigPackageName) }
                .distinct()
                .singleOrNull()

    /**
     * A blank version gives null rather than an empty string.
     */
    @EllarixInternalApi
    val effectiveVersion: String?
        get() = (_config ?: _allConfigs.firstOrNull())?.version?.takeIf { it.isNotBlank() }
    
    /**
     * Determine whether the current build is a debug build.
     *
     * **Priority order:**
     * 1. Debug mode override (set via [setDebugMode])
     * 2. Build configuration auto-detection ([detectBuildConfiguration] returning "debug")
     *
     * @return `true` = debug build, `false` = release build
     */
    @EllarixInternalApi
    fun isDebugBuild(): Boolean? {
        // This never returns null: without an override, any detected value other than "debug"
        // counts as a release build.
        return _debugModeOverride ?: (detectBuildConfiguration() == "debug")
    }
    
    /**
     * Set debug mode override.
     * Set to null to use auto-detection.
     */
    @EllarixInternalApi
    fun setDebugMode(debug: Boolean?) {
        _debugModeOverride = debug
    }
    
    /**
     * Get the debug mode override.
     * @return `true`/`false` if explicitly set, `null` if auto-detection should be used
     */
    @EllarixInternalApi
    fun getDebugModeOverride(): Boolean? = _debugModeOverride
    
    // ------ Boot mode

    @EllarixInternalApi
    fun registerBootMode(
        autoInit: Boolean,
        consentRequired: Boolean
    ) {
        registerBootMode(autoInit, consentRequired, false)
    }

    @EllarixInternalApi
    fun registerBootMode(
        autoInit: Boolean,
        consentRequired: Boolean,
        useDebugLogs: Boolean
    ) {
        registerBootMode(autoInit, consentRequired, useDebugLogs, false)
    }
    
    /**
     * Register the boot mode.
     */
    @EllarixInternalApi
    fun registerBootMode(
        autoInit: Boolean,
        consentRequired: Boolean,
        useDebugLogs: Boolean,
        verboseHttpLogs: Boolean
    ) {
        // Unlike config registration, the last call wins here. The shorter overloads pass false
        // for the flags they omit.
        _autoInit = autoInit
        _consentRequired = consentRequired
        _useDebugLogs = useDebugLogs
        _verboseHttpLogs = verboseHttpLogs
    }

    /** Whether the SDK should auto-initialize (default: true) */
    @EllarixInternalApi
    val autoInit: Boolean get() = _autoInit
    
    /** Whether consent is required before tracking (default: false) */
    @EllarixInternalApi
    val consentRequired: Boolean get() = _consentRequired

    /** Whether debug-level SDK logs are enabled. */
    @EllarixInternalApi
    val useDebugLogs: Boolean get() = _useDebugLogs

    /** Whether verbose HTTP logs are enabled. */
    @EllarixInternalApi
    val verboseHttpLogs: Boolean get() = _verboseHttpLogs

    // ------ Utils

    /**
     * Reset the registry so it can be re-configured.
     */
    @EllarixInternalApi
    fun reset() {
        // These restore the same defaults as the field initializers, so a reset registry behaves
        // like a fresh one.
        _allConfigs = emptyList()
        _config = null
        _variantOverride = null
        _debugModeOverride = null
        _autoInit = true
        _consentRequired = false
        _useDebugLogs = false
        _verboseHttpLogs = false
    }

    /**
     * appId falls back to apiKey, so every config has an identifier for selection and for the
     * conflict messages.
     */
    private fun selectorFor(config: GeneratedConfig): EllarixConfigSelector.Selector {
        return EllarixConfigSelector.normalizeSelector(
            applicationPackageName = config.applicationPackageName,
            flavor = config.flavor,
            isDefault = config.isDefault,
            label = config.appId ?: config.apiKey
        )
    }

    private fun validateRegisteredConfigs(configs: List<GeneratedConfig>) {
        // Only the first issue is reported, even when the selector finds several.
        EllarixConfigSelector.validate(configs, ::selectorFor).firstOrNull()?.let { issue ->
            throw IllegalArgumentException(
                when (issue.code) {
                    EllarixConfigSelector.ValidationIssueCode.MULTIPLE_DEFAULTS ->
                        "Invalid generated configs: multiple entries are marked isDefault=true. AppIds: ${issue.entries.joinToString(", ") { it.appId ?: "<no-appId>" }}."

                    EllarixConfigSelector.ValidationIssueCode.UNCONSTRAINED_NON_DEFAULT_IN_MULTI_KEY ->
                        "Invalid generated configs: deprecated validation rejected unconstrained entries. AppIds: ${issue.entries.joinToString(", ") { it.appId ?: "<no-appId>" }}."

                    EllarixConfigSelector.ValidationIssueCode.DUPLICATE_SELECTOR_SIGNATURE ->
                        "Invalid generated configs: selector signatures must be unique. " + issue.entries.joinToString("; ") { entry ->
                            val selector = selectorFor(entry)
                            "appId='${entry.appId ?: "<no-appId>"}' package='${selector.applicationPackageName ?: "<any-package>"}' flavor='${selector.flavor ?: "<any-flavor>"}'"
                        }
                }
            )
        }
    }
}
