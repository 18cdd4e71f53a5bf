package om.tikram.app.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Size constants for the feedback dock. */
object FeedbackDockSpec {
    /**
     * The footer strip is 4dp taller than this target (52 - 48).
     */
    val target: Dp = 48.dp
    val footerStrip: Dp = 52.dp
}
