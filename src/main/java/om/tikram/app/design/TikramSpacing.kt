package om.tikram.app.design

import androidx.compose.ui.unit.dp

object TikramSpacing {
    /** 4dp base unit and spacing scale. */
    val unit = 4.dp
    /**
     * Each step is a multiple of unit: 4 × 1 up to 4 × 16.
     */
    val scale = listOf(4.dp, 8.dp, 12.dp, 16.dp, 20.dp, 24.dp, 32.dp, 40.dp, 48.dp, 64.dp)

    val gutter = 16.dp

    /** Card padding. */
    val cardPadding = 16.dp
    val cardPaddingCompact = 12.dp

    /** Inter-block rhythm (stacks, rows). */
    val sectionGap = 12.dp
    val cardGap = 10.dp
}
