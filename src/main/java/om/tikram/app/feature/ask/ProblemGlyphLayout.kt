package om.tikram.app.feature.ask

import kotlin.math.max

/**
 * The single grammar every problem glyph is drawn in.
 */
internal object ProblemGlyphLayout {
    /** The shared drawing grid every glyph's geometry is authored in. */
    const val GRID = 24f

    /** Largest side of a fitted symptom, in grid units. */
    const val SYMPTOM_EXTENT = 16f
    const val SIGIL_TOP = 14f

    /** Context framing: scale and offset of the shrunken context mark. */
    const val CONTEXT_SCALE = 0.48f
    const val CONTEXT_LEFT = 11.5f
    const val CONTEXT_TOP = 0.75f

    /** Scales the given bounds so their larger side spans [SYMPTOM_EXTENT], centred on (9, 15). */
    fun fit(left: Float, top: Float, right: Float, bottom: Float): Fit {
        val w = right - left
        val h = bottom - top
        // Flooring the larger side at 0.01 keeps a zero-size box from dividing by zero.
        val scale = SYMPTOM_EXTENT / max(w, max(h, 0.01f))
        // Bounds 0,0 to 8,4 give scale 2, x 1, y 11, placing the box at 1..17 by 11..19.
        return Fit(scale, 9f - (left + right) * scale / 2f, 15f - (top + bottom) * scale / 2f)
    }

    data class Fit(val scale: Float, val x: Float, val y: Float)
}
