/*
 * Turns one Koin log line into a ParsedKoinEvent by testing string prefixes in a fixed order, then
 * extracting names, qualifiers, scopes, bindings and millisecond durations with regexes. Every
 * extraction goes through safeRegexMatch or matchDoubleValue, so a line that does not match yields
 * an empty string or 0.0 instead of throwing, and unrecognized lines become Ignore.
 */
package io.ellarix.sdk.analytics.koin

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.FactoryKind

@EllarixInternalApi
class KoinMessageParser {

    /**
     * The first matching branch wins, so the specific "|-" prefixes must stay above the generic
     * "|-" branch; for example "|- (+) Scope - id:'s1'" becomes ScopeCreate instead of reaching
     * parseGet.
     */
    fun parse(content: String): ParsedKoinEvent = when {
        content.startsWith("[init]") -> ParsedKoinEvent.Init(matchInitDeclare(content))
        content.startsWith("(+) index") -> ParsedKoinEvent.Index(matchFactory(content), matchFactoryType(content))
        // "|- Scope source set id" lines start with "|-" and must be explicitly ignored
        // so they don't reach the generic parseGet path.
        content.startsWith("|- Scope source set id") -> ParsedKoinEvent.Ignore
        content.startsWith("|- (+) Scope - id:") ||
                content.startsWith("| (+) Scope - id:") -> ParsedKoinEvent.ScopeCreate(matchFromQuotes(content))
        content.startsWith("|- (-) Scope - id:") -> ParsedKoinEvent.ScopeDrop(matchFromQuotes(content))
        content.startsWith("|- ?") -> ParsedKoinEvent.Ignore
        content.startsWith("| >> parameters") ||
                content.startsWith("| << parameters") ||
                content.startsWith("|- << parameters") -> ParsedKoinEvent.Param
        content.startsWith("|-") -> parseGet(content)
        content.startsWith("| (+)") -> parseCreate(content)
        // Started lines that mention definitions count as module loads, so this check must come
        // before the plain Started branch.
        content.startsWith("Started") && content.contains("definitions in ") -> ParsedKoinEvent.ModulesLoad(matchDoubleValue(content))
        content.startsWith("Started") -> ParsedKoinEvent.KoinStarted(matchDoubleValue(content))
        // Property-file load messages also begin with loaded, but they are excluded here and fall
        // through to Ignore.
        content.startsWith("loaded") && !content.contains("properties from file") -> ParsedKoinEvent.ModulesLoad(matchDoubleValue(content))
        content == "Eager instances ..." || content == "Create eager instances ..." -> ParsedKoinEvent.Ignore
        content.startsWith("Eager instances created in ") || content.startsWith("Created eager instances in ") -> ParsedKoinEvent.EagerCreate(matchDoubleValue(content))
        content.startsWith("(+) override index ") -> ParsedKoinEvent.KoinLog(content)
        content.startsWith("| Scope ") -> ParsedKoinEvent.KoinLog(content)
        else -> ParsedKoinEvent.Ignore
    }

    private fun parseGet(content: String): ParsedKoinEvent = when {
        // A line that ends in "..." or carries a qualifier marks the start of a resolution; for
        // example "|- 'Repo' with qualifier 'q'" gives the name "Repo:q" and the qualifier "q".
        content.endsWith("...") || content.contains("with qualifier") -> {
            val name = if (content.contains("qualifier")) matchFromQuotes(content) + ':' + matchQualifierBinding(content) else matchFromQuotes(content)
            ParsedKoinEvent.StartGet(
                name,
                if (content.contains("qualifier")) matchQualifierBinding(content) else null,
                if (content.contains("scope:'")) matchScopeId(content) else null
            )
        }

        else -> {
            // Any other line reports a finished resolution, and its duration defaults to 0.0 when
            // no "in N ms" phrase is present.
            val name = matchFromQuotes(content)
            // Defensive: skip empty names
            if (name.isEmpty()) {
                ParsedKoinEvent.Ignore
            } else {
                val duration = matchDoubleValue(content)
                ParsedKoinEvent.EndGet(name, duration)
            }
        }
    }

    /**
     * For "[Single:'Repo',binds:IRepo,IApi]" the name is "Repo:IRepo:IApi" and the bindings are
     * IRepo and IApi; a kind text that is not a FactoryKind constant, including an empty one,
     * falls back to Factory.
     */
    private fun parseCreate(content: String) = ParsedKoinEvent.Create(
        componentName = if (content.contains("binds")) "${matchFactory(content)}:${matchBinds(content).replace(",", ":")}" else matchFactory(content),
        bindings = if (content.contains("binds")) matchBinds(content).split(",").map { it.trim() } else emptyList(),
        factoryKind = try { FactoryKind.valueOf(matchFactoryType(content)) } catch (e: IllegalArgumentException) { FactoryKind.Factory },
        scopeName = if (content.contains("scope:")) matchFactoryScope(content) else null
    )

    private fun matchInitDeclare(content: String) = safeRegexMatch(INIT_DECLARE_REGEX, content, 1)

    private fun matchFactoryType(content: String) = safeRegexMatch(FACTORY_TYPE_REGEX, content, 1)

    private fun matchFactory(content: String) = safeRegexMatch(FACTORY_REGEX, content, 1)

    private fun matchBinds(content: String) = safeRegexMatch(BINDS_REGEX, content, 1)

    private fun matchFromQuotes(content: String) = safeRegexMatch(FROM_QUOTES_REGEX, content, 1)

    /**
     * For example, "Started 3 definitions in 1.25 ms" gives 1.25.
     */
    private fun matchDoubleValue(content: String): Double {
        return DURATION_IN_MS_REGEX.find(content)?.groupValues?.getOrNull(1)?.toDoubleOrNull() ?: 0.0
    }

    private fun matchQualifierBinding(content: String) : String {
        return safeRegexMatch(RESOLVED_QUALIFIER_BINDING_REGEX, content, 1)
    }

    private fun matchScopeId(content: String) : String {
        return safeRegexMatch(SCOPE_ID_REGEX, content, 1)
    }

    private fun matchFactoryScope(content: String) : String {
        return safeRegexMatch(FACTORY_SCOPE_REGEX, content, 1)
    }

    /**
     * Group 0 returns the whole match, while a missing match or group gives an empty string, which
     * parseGet treats as no name.
     */
    private fun safeRegexMatch(regex: Regex, content: String, groupIndex: Int): String {
        val match = regex.find(content) ?: return ""
        return if (groupIndex == 0) match.value else match.groupValues.getOrNull(groupIndex) ?: ""
    }

    private companion object {
        val FACTORY_TYPE_REGEX = Regex("""\[(.*?):""")
        val FACTORY_REGEX = Regex(""":\s?'([^']+)'""")
        val BINDS_REGEX = Regex("""binds:([^\]]+)""")
        val FROM_QUOTES_REGEX = Regex("""'([^']+)'""")
        /**
         * Word boundaries stop "in" from matching inside longer words such as definitions.
         */
        val DURATION_IN_MS_REGEX = Regex("""\bin\s+(\d+(?:\.\d+)?)\s+ms\b""")
        val RESOLVED_QUALIFIER_BINDING_REGEX = Regex("""qualifier '([^']+)'""")
        val SCOPE_ID_REGEX = Regex("""scope:'([^']+)'""")
        val FACTORY_SCOPE_REGEX = Regex("""scope:([^\]]+)""")
        val INIT_DECLARE_REGEX = Regex("""\[init\] declare ([^\[]+)""")
    }
}
