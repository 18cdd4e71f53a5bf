package om.tikram.app.voice

import java.util.Locale

/**
 * Chooses the on-device language for every voice seam.
 *
 * "Installed but unavailable" is [LanguageChoice.Pending], never a platform default.
 */
object VoiceLocales {

    /** An installed match wins over a pending one, which wins over a downloadable one. */
    fun choose(language: VoiceLanguage, support: LanguageSupport?): LanguageChoice {
        // With no support info, the first candidate counts as ready unchecked; this throws if
        // candidates is empty.
        if (support == null) return LanguageChoice.Ready(language.candidates.first())
        match(language, support.installed)?.let { return LanguageChoice.Ready(it) }
        match(language, support.pending)?.let { return LanguageChoice.Pending(it) }
        match(language, support.downloadable)?.let { return LanguageChoice.Downloadable(it) }
        return LanguageChoice.Missing
    }

    /** Returns the exact tag from [tags] for [language], or null when none fits. */
    private fun match(language: VoiceLanguage, tags: List<String>): String? {
        if (tags.isEmpty()) return null
        // Keys are lowercased with '_' turned into '-', so "ar_SA" is found by candidate "ar-sa",
        // while the value keeps the installed spelling. If two tags normalize alike, the later one
        // wins.
        val exact = tags.associateBy { it.lowercase(Locale.ROOT).replace('_', '-') }
        language.candidates.firstOrNull { exact.containsKey(it.lowercase(Locale.ROOT)) }?.let {
            return exact.getValue(it.lowercase(Locale.ROOT))
        }
        // No candidate matched literally; fall back to any tag that resolves to the same language.
        return tags.firstOrNull { VoiceLanguage.ofTag(it) == language }
    }

    /**
     * Transcription tries the chosen language first and the other Voice language second.
     *
     * Only Arabic and English are considered; other installed languages are ignored.
     */
    fun detectionTags(chosen: String, installed: List<String>): List<String> = buildSet {
        // The set keeps insertion order, so the chosen tag stays first and a duplicate match is
        // dropped.
        add(chosen)
        listOf(VoiceLanguage.Arabic, VoiceLanguage.English).forEach { other ->
            if (VoiceLanguage.ofTag(chosen) != other) {
                match(other, installed)?.let { add(it) }
            }
        }
    }.toList()

    /**
     * Keeps only the [tags] that are installed, or returns an empty list when fewer than
     * two remain to switch between.
     */
    fun switchable(tags: List<String>, installed: List<String>): List<String> {
        // Tag order is kept, so one installed match yields an empty list.
        val ready = installed.map { it.lowercase(Locale.ROOT).replace('_', '-') }.toSet()
        return tags
            .filter { it.lowercase(Locale.ROOT).replace('_', '-') in ready }
            .takeIf { it.size >= 2 }
            .orEmpty()
    }
}
