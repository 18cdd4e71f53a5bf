package om.tikram.app.voice

/**
 * Languages the voice recogniser can be routed to, each with its recogniser
 * locale candidates.
 */
enum class VoiceLanguage(val code: String, val candidates: List<String>) {
    Arabic(
        "ar",
        listOf("ar-OM", "ar-AE", "ar-SA", "ar-QA", "ar-KW", "ar-BH", "ar-EG", "ar-JO", "ar"),
    ),

    English("en", listOf("en-US", "en-GB", "en-IN", "en-AU")),

    Hindi("hi", listOf("hi-IN")),

    Malayalam("ml", listOf("ml-IN")),

    Urdu("ur", listOf("ur-PK", "ur-IN")),

    Bengali("bn", listOf("bn-BD", "bn-IN")),

    Filipino("fil", listOf("fil-PH", "tl-PH"));

    companion object {
        /**
         * Resolve the voice language from the app's language tag. [appLanguage]
         * is a tag like "ar-OM" / "hi"; we match on its primary subtag and fall
         * back to [English] when it names no language listed here.
         */
        fun of(appLanguage: String?): VoiceLanguage {
            // Both "ar-OM" and "AR_om" reduce to "ar"; null gives an empty primary, which matches
            // no entry and falls back to English.
            val primary = (appLanguage ?: "").lowercase().substringBefore('-').substringBefore('_')
            val normalised = if (primary == "tl") "fil" else primary // "tl" is treated as Filipino.
            return entries.firstOrNull { it.code == normalised } ?: English
        }

        /**
         * Resolve a recogniser language from a language tag. Unlike [of], a
         * blank or unmatched tag gives null rather than English.
         */
        fun ofTag(tag: String?): VoiceLanguage? {
            if (tag.isNullOrBlank()) return null
            // Same reduction as in [of], so "tl_PH" also resolves to Filipino, and an unknown tag
            // such as "xx-YY" gives null.
            val primary = tag.lowercase().substringBefore('-').substringBefore('_')
            val normalised = if (primary == "tl") "fil" else primary
            return entries.firstOrNull { it.code == normalised }
        }
    }
}
