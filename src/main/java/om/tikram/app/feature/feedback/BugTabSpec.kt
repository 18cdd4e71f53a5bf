package om.tikram.app.feature.feedback

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Sizing and position spec for the floating bug-report tab. */
object BugTabSpec {
    /** Painted tab size, in dp. */
    val width: Dp = 48.dp
    /**
     * Square tab. With railGap this gives contentInset = 48 + 4 = 52 dp, so changing either value
     * moves the reserved bottom space.
     */
    val height: Dp = 48.dp

    /** Gap left between the content's last row and the tab, in dp. */
    val railGap: Dp = 4.dp

    /** Bottom clearance reserved for the tab: its [height] plus the [railGap]. */
    val contentInset: Dp = height + railGap

    /** Default vertical position as a fraction of the container height (0 = top, 1 = bottom). */
    const val DEFAULT_Y: Float = 0.62f

    /** Resting (non-dragging) alpha, in [0, 1]. */
    const val ALPHA: Float = 0.86f

    /** Test tag for the rendered tab. */
    const val testTag = "feedback-bug-tab"
}
