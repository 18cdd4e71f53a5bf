package om.tikram.app.feature.ask

/**
 * What fills the tile beside the submenu title.
 */
data class SubmenuHeaderIcon(
    /** Tile illustration token, if any. */
    val tile: String? = null,
    /** Icon key for a glyph, if any. */
    val glyphKey: String? = null,
)
