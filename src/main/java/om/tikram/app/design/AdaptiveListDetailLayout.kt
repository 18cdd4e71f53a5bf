/*
 * Holds the pane decision and each pane's width in dp.
 */
package om.tikram.app.design

data class AdaptiveListDetailLayout(
    val expanded: Boolean,
    val listWidthDp: Int,
    val detailWidthDp: Int,
)
