package om.tikram.app.design

import androidx.compose.ui.geometry.Rect

/** A feedback dock's kind, its bounds in the root, if known, and its order. */
data class FeedbackDockAnchor(
    val kind: FeedbackDockKind,
    val boundsInRoot: Rect?,
    val order: Long,
)
