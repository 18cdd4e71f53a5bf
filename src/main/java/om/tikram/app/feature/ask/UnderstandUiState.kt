/*
 * Holds the whole screen state in one immutable data class, so a changed state can be built with
 * copy(); only step, of, hypotheses and questions must be given, and every other field has a
 * default.
 */
package om.tikram.app.feature.ask

import om.tikram.app.design.Hypothesis

data class UnderstandUiState(
    val step: Int,
    val of: Int,
    val hypotheses: List<Hypothesis>,
    val questions: List<QuestionUi>,
    val thread: List<UnderstandThreadItem> = emptyList(),
    val continuationOffer: AnswerContinuationOffer? = null,
    val continuationSending: Boolean = false,
    val failedAnswerRetryId: String? = null,
    val thinking: Boolean = false,
    val correction: Boolean = false,
    val gasOutside: String? = null,
    val showQuestionProgress: Boolean = true,
)
