package om.tikram.app.flow

/**
 * Progress shown in the Understand question box: the current [step] out of [total], and
 * whether that progress should be shown at all.
 */
data class UnderstandQuestionProgress(
    val step: Int,
    val total: Int,
    val showQuestionProgress: Boolean,
)
