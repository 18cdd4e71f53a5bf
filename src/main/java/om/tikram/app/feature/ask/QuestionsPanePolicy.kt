/*
 * Decides whether the supporting pane shows beside the conversation and splits the content width
 * between them, giving both zero when it is hidden.
 */
package om.tikram.app.feature.ask

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal fun questionsPaneLayout(
    contentWidthDp: Int,
    expandedWindow: Boolean,
    summaryAvailable: Boolean,
): QuestionsPaneLayout {
    val width = contentWidthDp.coerceAtLeast(0)
    // The supporting pane takes 38% of the width, kept within 300..460dp.
    val supportingWidth = (width * 0.38f).roundToInt().coerceIn(300, 460)
    // For example, 1000dp gives 380dp supporting and 620dp conversation; at least 760dp leaves the
    // conversation 300dp or more.
    val showSupporting = expandedWindow && summaryAvailable && width >= 760
    return QuestionsPaneLayout(
        showSupportingPane = showSupporting,
        supportingWidthDp = if (showSupporting) supportingWidth else 0,
        conversationWidthDp = if (showSupporting) width - supportingWidth else 0,
    )
}
