package om.tikram.app.feature.onboarding

import java.text.Normalizer
import java.util.Locale
import om.tikram.app.R
import om.tikram.app.design.AppLanguage

/**
 * The language-picker data: the country list, the English language names, and two pure
 * functions (suggestion mapping and diacritic-insensitive search matching). No Compose, no
 * Room: the composables only RENDER this.
 *
 * A search query is matched against the country (English / own-script / localized name) and
 * the language (English name / own-script name / optional localized gloss).
 */
object LanguagePickerCatalog {

    /** `flag`: the representative emoji. `native`: the country in its own script. `label`: the
     *  LOCALIZED display name resource. `english`: the English country name. `codes`: the
     *  languages that country suggests, most-likely first. */
    data class Country(val flag: String, val english: String, val native: String, val label: Int, val codes: List<String>)

    /** Supported country list, in display order. */
    val countries = listOf(
        Country("🇴🇲", "Oman", "عُمان", R.string.ob02_country_oman, listOf("ar", "en", "bal-Arab")),
        Country("🇧🇩", "Bangladesh", "বাংলাদেশ", R.string.ob02_country_bangladesh, listOf("bn")),
        Country("🇮🇳", "India", "भारत", R.string.ob02_country_india, listOf("hi", "ml", "ta", "te", "bn", "pa-Guru", "ur")),
        Country("🇵🇰", "Pakistan", "پاکستان", R.string.ob02_country_pakistan, listOf("ur", "pa-Arab-PK", "ps", "sd-Arab", "bal-Arab")),
        Country("🇳🇵", "Nepal", "नेपाल", R.string.ob02_country_nepal, listOf("ne")),
        Country("🇱🇰", "Sri Lanka", "\u0dc1\u0dca\u200d\u0dbb\u0dd3 \u0dbd\u0d82\u0d9a\u0dcf", R.string.ob02_country_sri_lanka, listOf("si", "ta")),
        Country("🇵🇭", "Philippines", "Pilipinas", R.string.ob02_country_philippines, listOf("fil")),
        Country("🇮🇩", "Indonesia", "Indonesia", R.string.ob02_country_indonesia, listOf("id")),
        Country("🇪🇹", "Ethiopia", "ኢትዮጵያ", R.string.ob02_country_ethiopia, listOf("am")),
        Country("🇰🇪🇹🇿🇺🇬", "East Africa", "Afrika Mashariki", R.string.ob02_country_east_africa, listOf("sw")),
        // Always-last catch-all with an English suggestion.
        Country("🌐", "Other", "Other", R.string.hm_cat_other, listOf("en")),
    )

    /** The stable ENGLISH name of each app-language code; also one of the fields the search
     *  examines. Stored UNTRANSLATED — it is a lookup table for matching user input. */
    private val englishNames: Map<String, String> = mapOf(
        "ar" to "Arabic", "en" to "English", "hi" to "Hindi", "ml" to "Malayalam", "ur" to "Urdu",
        "bn" to "Bengali", "fil" to "Filipino", "ta" to "Tamil", "si" to "Sinhala", "ne" to "Nepali",
        "sw" to "Swahili", "pa-Arab-PK" to "Punjabi", "ps" to "Pashto", "sd-Arab" to "Sindhi",
        "bal-Arab" to "Balochi", "te" to "Telugu", "id" to "Indonesian", "am" to "Amharic",
        "pa-Guru" to "Punjabi",
    )

    /** A language's English name by code. An unknown code throws [NoSuchElementException]. */
    fun englishName(code: String): String = englishNames.getValue(code)

    // ── Suggested language ────────────────────────────────────────────────────────────────────

    /** The suggested language code for [deviceLocale], or null if the device language is not one
     *  this picker offers. */
    fun suggestedCode(deviceLocale: Locale?): String? {
        // With no device locale there is nothing to map, so no row is suggested.
        val locale = deviceLocale ?: return null
        val code = AppLanguage.fromDeviceLocale(locale)
        // The mapped code must be a supported app language AND share its primary language with the
        // device's language, so a fuzzy mapping never suggests a different language or script.
        val suggestedLanguage = code.substringBefore('-')
        // Legacy codes are rewritten before comparing. Example: a device reporting "in" compares
        // as "id", so an Indonesian mapping to "id" still passes.
        val deviceLanguage = when (locale.language.lowercase()) {
            // Legacy ISO 639 spellings mapped to the codes the app uses.
            "in" -> "id"
            "tl" -> "fil"
            else -> locale.language.lowercase()
        }
        // Only the part before the first hyphen is compared. Example: "pa-Arab-PK" compares as
        // "pa"; a device in "ur" mapped to "hi" gets null.
        return code.takeIf { it in AppLanguage.codes && suggestedLanguage == deviceLanguage }
    }

    // ── Diacritic-insensitive search ──────────────────────────────────────────────────────────

    /** `true` if [query] (trimmed, lowercased, accent-stripped) is contained in any of: the
     *  country's English, own-script or localized name, the language's English name, its
     *  own-script name, or the optional [languageGloss]. Blank query always matches (list
     *  unfiltered). */
    fun matches(
        country: Country, code: String, nativeName: String, query: String,
        localizedCountry: String = country.english,
        languageGloss: String? = null,
    ): Boolean {
        if (query.isBlank()) return true
        val q = query.normalizeSearch()
        // A non-blank query can normalize to empty, e.g. only combining marks or joiners.
        // Returning false here stops contains("") from matching every row.
        if (q.isEmpty()) return false
        // listOfNotNull drops a null gloss. englishName throws for a code missing from
        // englishNames, so every row's code must be in that map.
        val fields = listOfNotNull(
            country.english, country.native, localizedCountry, englishName(code), nativeName, languageGloss,
        )
        // Fields and query share one normalization. Example: "ETHIO" matches "Ethiopia", and a
        // field with an accented letter matches the query without the accent.
        return fields.any { it.normalizeSearch().contains(q) }
    }

    /** `true` if [query] matches the English or own-script name (or the optional gloss) of a
     *  SUGGESTED row, which has no country of its own. */
    fun matchesSuggested(code: String, nativeName: String, query: String, languageGloss: String? = null): Boolean {
        // Same blank and empty-after-normalization rules as matches, but only the language fields
        // are checked.
        if (query.isBlank()) return true
        val q = query.normalizeSearch()
        if (q.isEmpty()) return false
        // englishName throws for an unknown code, so a suggested code must be in englishNames.
        val languageFields = listOfNotNull(englishName(code), nativeName, languageGloss)
        return languageFields.any { it.normalizeSearch().contains(q) }
    }

    // ── internals ─────────────────────────────────────────────────────────────────────────────

    /**
     * Normalizes a search string for a forgiving match: trims, NFD-decomposes and strips the
     * combining marks, removes zero-width non-joiner/joiner, and lowercases.
     */
    private fun String.normalizeSearch(): String =
        Normalizer.normalize(trim(), Normalizer.Form.NFD)
            .replace(combiningMarks, "") // remove combining marks (NFD-decomposed input)
            .replace("\u200c", "").replace("\u200d", "") // zero-width non-joiner / joiner
            .lowercase()

    /** Non-spacing combining marks, stripped during normalization. */
    private val combiningMarks = Regex("\\p{Mn}")

}
