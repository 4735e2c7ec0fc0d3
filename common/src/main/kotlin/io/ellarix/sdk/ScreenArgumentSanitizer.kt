package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi

/**
 * Sanitisation helpers for screen arguments and deep-link segments: only
 * short, ID-like values survive, and the number of arguments kept per
 * screen is capped.
 */
@EllarixInternalApi
object ScreenArgumentSanitizer {

    /** Longest value accepted by [sanitize]. */
    const val MAX_VALUE_LENGTH = 40

    /** Maximum number of entries kept by [cap]. */
    const val MAX_ARGS_PER_SCREEN = 8

    /**
     * Returns [raw] when it is non-empty, at most [MAX_VALUE_LENGTH] chars long,
     * does not start with `+` and only contains ASCII letters, digits, `-` and
     * `_`; otherwise null.
     */
    fun sanitize(raw: String?): String? {
        if (raw.isNullOrEmpty()) return null
        if (raw.length > MAX_VALUE_LENGTH) return null
        if (raw[0] == '+') return null
        // For example, "user_42" and "-1" pass, while "a.b" and "é" fail.
        return if (raw.all(::isSafeChar)) raw else null
    }

    /**
     * Caps [map] to its first [MAX_ARGS_PER_SCREEN] entries, keeping the
     * iteration order.
     */
    fun cap(map: Map<String, String>): Map<String, String> =
        if (map.size <= MAX_ARGS_PER_SCREEN) map else map.entries.take(MAX_ARGS_PER_SCREEN).associate { it.key to it.value }

    /**
     * Uses explicit ASCII ranges, so non-ASCII letters are rejected even though Char.isLetter
     * accepts them.
     */
    private fun isSafeChar(c: Char): Boolean =
        (c in '0'..'9') || (c in 'a'..'z') || (c in 'A'..'Z') || c == '-' || c == '_'

    /**
     * Filters [source] down to a sanitised, capped string map.
     *
     *  - Keys and values pass through [sanitize].
     *  - Non-String values are only accepted when they are a [CharSequence],
     *    [Number], [Boolean] or [Char]; other types are dropped.
     *  - Entries that fail key or value sanitisation are removed.
     *
     * Returns `null` when [source] is empty or when no entry passes; otherwise
     * the result is capped to [MAX_ARGS_PER_SCREEN] entries.
     */
    fun normalise(source: Map<String, Any?>): Map<String, String>? {
        // An empty source yields null, not an empty map, matching the no-survivor case.
        if (source.isEmpty()) return null
        // LinkedHashMap keeps source order, so cap keeps the first surviving entries. Surviving
        // keys come back unchanged, so no collisions arise.
        val out = source.asSequence().mapNotNull { (key, raw) -> sanitiseEntry(key, raw) }.toMap(LinkedHashMap())
        return if (out.isEmpty()) null else cap(out)
    }

    private fun sanitiseEntry(key: String, raw: Any?): Pair<String, String>? {
        val safeKey = sanitize(key) ?: return null
        // Numbers go through toString, so 3.5 gives "3.5" and is then dropped for its '.'.
        val asString = toAllowedString(raw) ?: return null
        val safeValue = sanitize(asString) ?: return null
        return safeKey to safeValue
    }

    /**
     * Converts [value] to a [String] only when it is a [CharSequence], [Number],
     * [Boolean] or [Char]; `null` and anything else yield `null`.
     */
    private fun toAllowedString(value: Any?): String? = when (value) {
        null -> null
        is CharSequence -> value.toString()
        is Number, is Boolean, is Char -> value.toString()
        else -> null
    }

    /**
     * Builds the `"<scheme>://<host>"` or `"<scheme>://<host>/<firstSegment>"`
     * string. Returns `null` when either scheme or host fails sanitisation; a
     * path segment that fails sanitisation is left out.
     */
    fun assembleScreenDeepLinkBase(
        scheme: String?,
        host: String?,
        firstPathSegment: String?,
    ): String? {
        val safeScheme = sanitize(scheme) ?: return null
        val safeHost = sanitize(host) ?: return null
        // A rejected segment only shortens the link, while a rejected scheme or host drops it
        // entirely.
        val safeSegment = sanitize(firstPathSegment)
        return if (safeSegment != null) {
            "$safeScheme://$safeHost/$safeSegment"
        } else {
            "$safeScheme://$safeHost"
        }
    }
}
