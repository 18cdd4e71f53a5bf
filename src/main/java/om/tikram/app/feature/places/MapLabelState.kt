package om.tikram.app.feature.places

/**
 * Remembers which map style reference and which language place labels were last
 * applied to, so a new map or a language switch (apply) can be told apart from
 * a repeated call with the same pair (skip). Plain mutable state, no re-render on write.
 */
internal class MapLabelState {
    private var appliedStyle: Any? = null
    private var appliedLanguage: String? = null

    /**
     * Returns true if labels should be (re)applied now: there is a style to
     * apply them to, and this (style, language) pair is new since the last
     * apply. Records it on a true return.
     */
    fun shouldApply(style: Any?, localeTag: String): Boolean {
        // Nothing is recorded here, so the first non-null style later still applies.
        if (style == null) return false
        // Style is compared by identity, so a new style instance applies even if it equals the old
        // one.
        if (style === appliedStyle && localeTag == appliedLanguage) return false
        appliedStyle = style
        appliedLanguage = localeTag
        return true
    }
}
