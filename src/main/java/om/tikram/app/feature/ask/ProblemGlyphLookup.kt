package om.tikram.app.feature.ask

/**
 * Resolve a problem-tree path (or a category tile) to its drawn symbol, and
 * check whether anything is drawn at all. `signature()` flattens every drawn
 * part into one comparable string.
 */
fun ProblemGlyph.signature(): String = buildString {
    append(
        listOf(strokes, fills, knockouts, badgeStrokes, badgeFills, sigilStrokes)
            .joinToString("\u0001") { it.joinToString("\u0002") }
    )
    append('\u0001').append(dominantSymptom)
    append('\u0001').append(symptomTone?.name ?: "")
}

/**
 * Knockouts and sigil strokes alone do not count as drawn.
 */
fun ProblemGlyph.isDrawn(): Boolean =
    strokes.isNotEmpty() || fills.isNotEmpty() ||
        badgeStrokes.isNotEmpty() || badgeFills.isNotEmpty()

/** Resolves by the last path segment of the key. */
fun problemGlyph(key: String): ProblemGlyph = ProblemGlyphsV2.glyph(key)

/**
 * A null or unlisted tile gives null, not a fallback glyph.
 */
fun serviceGlyph(tile: String?): ProblemGlyph? = when (tile) {
    "ac" -> ProblemGlyphs.s_ac
    "elec" -> ProblemGlyphs.s_el
    "pest" -> ProblemGlyphs.s_pe
    else -> null
}
