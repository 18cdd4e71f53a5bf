package om.tikram.app.design

import java.util.Locale
import om.tikram.app.R

/**
 * One source of truth for which languages the app offers.
 *
 *  • [codes]        — the offered set, in picker order.
 *  • [resourceDirs] — the matching `values-<qualifier>` resource folders.
 *  • [isRtl]        — languages laid out right to left.
 *  • [apiCodes]     — the language codes the API accepts; [api] maps onto them.
 */
object AppLanguage {

    /** Offered languages, in picker order. */
    val codes = listOf(
        "ar", "en", "hi", "ml", "ur", "bn",
        "fil", "ta", "si", "ne", "sw",
        "pa-Arab-PK", "ps", "sd-Arab", "bal-Arab",
        "te", "id", "am", "pa-Guru",
    )

    /** Language codes the API accepts. */
    val apiCodes = setOf("ar", "en", "hi", "ur", "ml", "bn", "ta", "ne", "tl", "si", "sw", "pa-Arab", "ps", "sd", "bal", "te", "id", "am", "pa-Guru")
    /**
     * Has no "en" entry; the others follow [codes] order through [resourceTag], so "fil" is "tl"
     * and "id" is "in".
     */
    val resourceDirs = listOf("ar", "hi", "ml", "ur", "bn", "tl", "ta", "si", "ne", "sw", "b+pa+Arab", "ps", "b+sd+Arab", "b+bal+Arab", "te", "in", "am", "b+pa+Guru")

    /**
     * Normalizes first, so "pa_Arab" reads as "pa-Arab-PK" and counts as RTL. An unknown tag
     * becomes "en" and does not.
     */
    fun isRtl(code: String?) = fromDevice(code) in setOf("ar", "ur", "pa-Arab-PK", "ps", "sd-Arab", "bal-Arab")

    /** True for languages written in Latin script. */
    fun latinScript(code: String?): Boolean = code?.substringBefore('-')?.lowercase() in setOf("en", "fil", "sw", "id")

    /** Qualifier of the `values-` resource folder for [code]. */
    fun resourceTag(code: String): String = when (val canonical = canonicalCode(code)) {
        "pa-Arab-PK" -> "b+pa+Arab"
        "bal-Arab" -> "b+bal+Arab"
        "pa-Guru" -> "b+pa+Guru"
        "fil" -> "tl"
        "id" -> "in"
        "sd-Arab" -> "b+sd+Arab"
        else -> canonical
    }

    /** Language tag for `Locale.forLanguageTag` / `AppCompatDelegate`. */
    fun localeTag(code: String): String = if (canonicalCode(code) == "fil") "tl" else canonicalCode(code)

    /** A locale for [code] that pins the Latin numbering system (`-u-nu-latn`). */
    fun displayLocale(code: String): java.util.Locale =
        java.util.Locale.forLanguageTag("${localeTag(code)}-u-nu-latn")

    /** The offered language for a device language tag; a missing or unknown
     *  language falls back to English. */
    fun fromDevice(language: String?): String = canonicalCode(language ?: "en")

    /** [fromDevice] for a [Locale]. */
    fun fromDeviceLocale(locale: java.util.Locale?): String = fromDevice(locale?.toLanguageTag())

    /** Normalizes a language tag to one of [codes], or English. */
    private fun canonicalCode(language: String): String {
        // Accepts "_" as a separator and drops empty pieces, so " pa_Arab_PK " gives [pa, Arab,
        // PK].
        val parts = language.trim().replace('_', '-').split('-').filter { it.isNotEmpty() }
        // A blank or separator-only tag has no language and maps to English.
        val lang = parts.firstOrNull()?.lowercase() ?: return "en"
        // Only a 4-letter second subtag counts as a script. In "pa-PK" the "PK" is not a script,
        // so the script is null.
        val script = parts.getOrNull(1)?.takeIf { it.length == 4 && it.all(Char::isLetter) }
        return when {
            lang == "tl" || lang == "fil" -> "fil"
            // "in" is the older code for Indonesian, still reported by Java locales. These script
            // checks must come before the catch-all below.
            lang == "in" && (script == null || script.equals("Latn", true)) -> "id"
            lang == "te" && (script == null || script.equals("Telu", true)) -> "te"
            lang == "id" && (script == null || script.equals("Latn", true)) -> "id"
            lang == "am" && (script == null || script.equals("Ethi", true)) -> "am"
            // Any other script for these languages falls back to English.
            lang in setOf("te", "id", "am") -> "en"
            lang == "pa" && script.equals("Guru", true) -> "pa-Guru"
            lang == "pa" && script.equals("Arab", true) -> "pa-Arab-PK"
            // Plain "pa", or "pa" with any other script, falls to English because a null script
            // never equals "Guru" or "Arab".
            lang == "pa" -> "en"
            lang in setOf("sd", "bal", "ps") && (script == null || script.equals("Arab", true)) ->
                when (lang) { "sd" -> "sd-Arab"; "bal" -> "bal-Arab"; else -> "ps" }
            lang in setOf("sd", "bal", "ps") -> "en"
            // Languages with no script rule match on the base subtag only, so "ar-EG" becomes
            // "ar".
            lang in codes.map { it.substringBefore('-').lowercase() } -> lang
            else -> "en"
        }
    }

    /** The language code to send to the API — only a known one, else English. */
    fun api(code: String?): String {
        // A blank string still reaches English, but through canonicalCode.
        if (code == null) return "en"
        val canonical = canonicalCode(code)
        val mapped = when (canonical) {
            "pa-Arab-PK" -> "pa-Arab"
            "bal-Arab" -> "bal"
            "id" -> "id"
            "fil" -> "tl"
            "sd-Arab" -> "sd"
            else -> canonical
        }
        // Any mapped code outside [apiCodes] is sent as English rather than passed through.
        return mapped.takeIf { it in apiCodes } ?: "en"
    }

    /** String resource with a language's name in its own script. */
    fun nativeName(code: String): Int = when (fromDevice(code)) {
        "ar" -> R.string.ob02_ar
        "en" -> R.string.ob02_en
        "hi" -> R.string.ob02_hi
        "ur" -> R.string.ob02_ur
        "ml" -> R.string.ob02_ml
        "bn" -> R.string.ob02_bn
        "fil" -> R.string.ob02_fil
        "ta" -> R.string.ob02_ta
        "si" -> R.string.ob02_si
        "ne" -> R.string.ob02_ne
        "sw" -> R.string.ob02_sw
        "pa-Arab-PK" -> R.string.ob02_pa_arab_pk
        "ps" -> R.string.ob02_ps
        "sd-Arab" -> R.string.ob02_sd_arab
        "bal-Arab" -> R.string.ob02_bal_arab
        "te" -> R.string.ob02_te
        "id" -> R.string.ob02_id
        "am" -> R.string.ob02_am
        "pa-Guru" -> R.string.ob02_pa_guru
        else -> R.string.ob02_en
    }
}
