package om.tikram.app.feature.places

import java.util.Locale
import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer

/**
 * What each map shows for a place: the viewer's chosen language, with other
 * names as backup.
 *
 * The label order comes from the style's own `metadata` → `tikram:labels`
 * when it gives a usable one, together with the font some scripts need.
 *
 * Any style that says nothing is read with the plain chain from [nameKeys].
 */
object MapLabels {
    /** Font stack used for Devanagari labels. */
    const val DEVANAGARI_FONT = "Noto Sans Devanagari Regular v1"
    /**
     * Languages that get DEVANAGARI_FONT. They are matched against osmLanguage's lowercase output.
     */
    private val devanagari = setOf("hi", "mr", "ne")

    /** This viewer's language in OpenStreetMap's own dialect: Punjabi written in the Arabic script is `pnb`, Filipino is `tl`. */
    fun osmLanguage(localeTag: String): String {
        // Locale.forLanguageTag does not throw. A tag with no usable language part gives an empty
        // language, which is handled below.
        val locale = Locale.forLanguageTag(localeTag)
        return when {
            locale.language.lowercase(Locale.ROOT) == "pa" &&
                locale.script.equals("Arab", ignoreCase = true) -> "pnb"
            locale.language.lowercase(Locale.ROOT) == "fil" -> "tl"
            // An empty language, as from "" or "und", is treated as English.
            locale.language.isEmpty() -> "en"
            else -> locale.language.lowercase(Locale.ROOT)
        }
    }

    /** The fallback chain used when a style says nothing. */
    fun nameKeys(localeTag: String): List<String> {
        val lang = osmLanguage(localeTag)
        return when (lang) {
            // An Arabic speaker wants Arabic; the English name trails it.
            "ar" -> listOf("name:ar", "name", "name:en")
            // English, and no language at all: English name first, then the plain name.
            "en" -> listOf("name:en", "name", "name:ar")
            // Anyone else is read in their own language, then English, then the plain name.
            else -> listOf("name:$lang", "name:en", "name", "name:ar")
        }
    }

    /**
     * Read a style's own label order for this viewer out of `metadata`.
     * Null when the style gives none, or gives keys that are not name keys.
     */
    fun keysFromMetadata(metadata: JSONObject?, localeTag: String): List<String>? {
        // A missing metadata object, a missing `tikram:labels` entry, or an entry that is not a
        // JSON object all mean the plain chain is used.
        val labels = metadata?.opt("tikram:labels") as? JSONObject ?: return null
        val lang = osmLanguage(localeTag)
        // Exact language first; otherwise a fallback template with the language put in for `<lang>` or `{lang}`.
        val template = labels.opt(lang)?.toString()
            ?: listOf("other", "default", "*").firstNotNullOfOrNull { labels.opt(it) }?.toString()?.replace("<lang>", lang)?.replace("{lang}", lang)
            ?: return null
        // The keys are the second element of each `get`.
        val keys = Regex("""\["get"\s*,\s*"([^"]+)"\]""").findAll(template).map { it.groupValues[1] }.distinct().toList()
        // Refuse anything we do not recognise: our own chain beats a mangled expression every time.
        if (keys.isEmpty() || !keys.all { it == "name" || it.startsWith("name:") }) return null
        return keys
    }

    /**
     * A MapLibre expression (serialised, for `Expression.raw`) that renders
     * the first key this place has non-empty, or an empty label.
     */
    fun expressionJson(keys: List<String>): String {
        // Each key becomes a test and a result. A missing key coalesces to "", so it fails the
        // test the same way an empty name does.
        val parts = keys.flatMap { listOf("""["!=",["coalesce",["get","$it"],""],""]""", """["get","$it"]""") }
        // For [name:en, name] this gives ["case", test(name:en), get(name:en), test(name),
        // get(name), ""], where the trailing "" is the label when no key matches.
        return (listOf(""""case"""") + parts + """""""").joinToString(",", "[", "]")
    }

    /** Does this layer draw place names? Only layers whose text field already reads a name key are touched. */
    fun showsName(textField: String?): Boolean = !textField.isNullOrBlank() && Regex("(?<![a-z_])name").containsMatchIn(textField)

    /**
     * Label this `style` for this `localeTag`, changing only layers that
     * already show names. Returns how many layers were changed.
     */
    fun apply(style: Style, localeTag: String): Int {
        // Style JSON that cannot be parsed is treated like a style without metadata.
        val json = runCatching { JSONObject(style.json).optJSONObject("metadata") }.getOrNull()
        val fromStyle = keysFromMetadata(json, localeTag)
        val label = Expression.raw(expressionJson(fromStyle ?: nameKeys(localeTag)))
        // Devanagari gets its own font, but only when the style supplied the chain; otherwise each layer keeps the font it picked.
        val font = if (fromStyle != null && osmLanguage(localeTag) in devanagari) arrayOf(DEVANAGARI_FONT) else null
        // The count doubles as the loop: a layer is changed exactly when the predicate is true for
        // it.
        return style.layers.count { layer ->
            (layer is SymbolLayer && showsName(layer.textField.expression?.toString() ?: layer.textField.value?.toString())).also { if (it) {
                layer.setProperties(PropertyFactory.textField(label))
                font?.let { stack -> layer.setProperties(PropertyFactory.textFont(stack)) }
            } }
        }
    }
}
