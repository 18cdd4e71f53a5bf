package om.tikram.app.navigation

import om.tikram.app.flow.FlowModel

/** Passes the chosen invite timing on to [FlowModel.answerInviteTiming]. */
internal class AnswerInviteTimingRef(private val model: FlowModel) : (String) -> Unit {
    /**
     * The choice is forwarded unchanged, with no check made here.
     */
    override fun invoke(choice: String) = model.answerInviteTiming(choice)
}
