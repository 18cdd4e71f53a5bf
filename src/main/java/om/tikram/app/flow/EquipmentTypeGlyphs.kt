package om.tikram.app.flow

import om.tikram.app.feature.ask.ProblemGlyphsV2

/**
 * Returns the drawn glyph key for a given equipment type: the mapped key if there
 * is one, otherwise the item path when it has its own glyph, otherwise null.
 */
object EquipmentTypeGlyphs {
    private val drawn: Map<String, String> = emptyMap()

    /**
     * A mapped key wins; otherwise a null itemPath, or one without its own glyph, gives null.
     */
    fun keyFor(typeId: String, itemPath: String?): String? =
        drawn[typeId] ?: itemPath?.takeIf(ProblemGlyphsV2::hasOwnGlyph)
}
