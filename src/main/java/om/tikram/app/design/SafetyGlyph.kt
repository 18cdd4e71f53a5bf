package om.tikram.app.design

/** A safety-card glyph: stroke paths plus optional fills, weighted parts and a slash. */
class SafetyGlyph(
    val strokes: List<String>,
    val fills: List<String> = emptyList(),
    val parts: List<GlyphPart> = emptyList(),
    val slash: Boolean = false
)
