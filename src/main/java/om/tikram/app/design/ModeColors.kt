package om.tikram.app.design

import androidx.compose.ui.graphics.Color

/**
 * Groups one mode's colors so surfaces and text share a tint.
 */
class ModeColors(
    /** The mode's accent color. */
    val accent: Color,
    /** The mode's container tint. */
    val container: Color,
    /** Text/icon color on a mode-filled surface. */
    val on: Color,
    /** Mode-tinted text color. */
    val text: Color,
)
