package om.tikram.app.feature.ask

/** Widths of the supporting and conversation panes, in dp. */
internal data class QuestionsPaneLayout(
    val showSupportingPane: Boolean,
    val supportingWidthDp: Int,
    val conversationWidthDp: Int,
)
