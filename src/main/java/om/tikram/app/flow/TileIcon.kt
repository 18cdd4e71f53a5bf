package om.tikram.app.flow

/** What fills the icon slot of an equipment choice tile. */
internal sealed interface TileIcon {
    /** The drawn glyph of a problem-tree key. */
    data class Glyph(val key: String) : TileIcon

    /** The first letter of a brand name. */
    data class Monogram(val name: String) : TileIcon

    data object Help : TileIcon

    data object Edit : TileIcon
}
