package om.tikram.app.design

import androidx.compose.ui.graphics.Color

/**
 * A linear gradient: an angle in degrees and (fraction 0..1, Compose Color) stop pairs.
 */
public class TikramGradient(
    /** Angle in degrees. */
    public val angleDegrees: Float,
    /** (fraction 0..1, color), in paint order. */
    public val stops: List<Pair<Float, Color>>,
)
