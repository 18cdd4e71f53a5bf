package om.tikram.app.design

import androidx.compose.ui.unit.TextUnit

/**
 * A single text style: font family, weight, size, line height and optional Latin tracking.
 */
public data class TextSpec(
    /** Font family name. */
    public val family: String,
    /** Font weight. */
    public val weight: Int,
    /** Font size. */
    public val size: TextUnit,
    /** Line height. */
    public val lineHeight: TextUnit,
    /** Latin letter-spacing; 0 when the spec doesn't define it. */
    public val trackingLatin: Float = 0f,
)
