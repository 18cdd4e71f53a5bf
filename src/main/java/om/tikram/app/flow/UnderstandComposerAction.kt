package om.tikram.app.flow

/**
 * What the composer on Understand does when Send is tapped:
 *  - [Correction]: sends a correction.
 *  - [Waiting]: no answer is possible right now.
 *  - [AnswerQuestion]: answers the question with the given id.
 *  - [FollowUp]: sends a follow-up.
 */
sealed class UnderstandComposerAction {
    /**
     * Only this case carries a value; the other cases are singletons with no state.
     */
    object Correction : UnderstandComposerAction()
    data class AnswerQuestion(val id: String) : UnderstandComposerAction()
    object Waiting : UnderstandComposerAction()
    object FollowUp : UnderstandComposerAction()
}
