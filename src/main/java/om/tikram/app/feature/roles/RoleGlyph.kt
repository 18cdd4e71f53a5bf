/*
 * Lists the tab-icon glyphs; each entry carries SVG path data in d and a mirrored flag that
 * defaults to false, and RoleTab can refer to one through its glyph field.
 */
package om.tikram.app.feature.roles

/** Tab-icon glyphs as SVG path data. */
enum class RoleGlyph(internal val d: String, internal val mirrored: Boolean = false) {
    swap("M4 8.5 H18 M14.5 5 L18 8.5 L14.5 12 M20 15.5 H6 M9.5 12 L6 15.5 L9.5 19"),
    /**
     * The only glyph that sets mirrored to true.
     */
    signOut("M10 4 H5 V20 H10 M14 8 L18 12 L14 16 M18 12 H9", mirrored = true),
    speaker("M4 9.5 H7.5 L12 6 V18 L7.5 14.5 H4 Z M15.5 9.5 A3.5 3.5 0 0 1 15.5 14.5 M18 7 A7 7 0 0 1 18 17"),
    navigate("M12 3 L19.5 20 L12 16 L4.5 20 Z"),
    hourglass("M7 3 H17 M7 21 H17 M8 3 C8 8 16 8 16 12 C16 16 8 16 8 21 M16 3 C16 8 8 8 8 12 C8 16 16 16 16 21"),
    door("M6 21 V4 H16 V21 M4 21 H20 M13 12.5 V13"),
    monitor("M3 5 H21 V16 H3 Z M9 20 H15 M12 16 V20"),
}
