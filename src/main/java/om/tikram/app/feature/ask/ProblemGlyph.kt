package om.tikram.app.feature.ask

/**
 * One problem's icon, as layers over the tile grid — line detail plus per-feature color.
 */
data class ProblemGlyph(
    val strokes: List<String>,
    val fills: List<String> = emptyList(),
    val knockouts: List<String> = emptyList(),
    /** Optional badge layers (empty = no badge). */
    val badgeStrokes: List<String> = emptyList(),
    val badgeFills: List<String> = emptyList(),
    /** When true, the symptom dominates the glyph and the context reads as secondary. */
    val dominantSymptom: Boolean = false,
    /** Tone of the problem's symptom, if any. */
    val symptomTone: GlyphTone? = null,
    /** Canonical symptom strokes, kept separate from the rendered strokes. */
    val sigilStrokes: List<String> = emptyList(),
)
