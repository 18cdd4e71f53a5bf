/*
 * Closes a no-invite wait request on the matching backend, but only after re-deriving the card's
 * current authority from the transcript binding, spec and transcript epochs, local card epoch,
 * view and noInviteAuthority. That result must equal the authority captured when the action was
 * built; otherwise it throws before any backend call.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.feature.ask.NoInviteCardAuthority

internal class NoInviteCloseAction(
    private val authority: NoInviteCardAuthority,
    private val model: FlowModel,
    private val waitId: String,
    private val attempt: NoInviteExpiryAttempt,
    private val transcriptBinding: TranscriptBinding,
    private val specEpoch: Int,
    private val transcriptEpoch: List<Pair<String, Long>>,
    private val localCardEpoch: String,
    private val view: AskView,
    private val noInviteAuthority: NoInviteCardAuthority,
) {
    suspend operator fun invoke(): InviteRound? {
        // The card's authority must still be the one this close was issued under.
        if (
            currentNoInviteAuthority(
                transcriptBinding,
                model,
                specEpoch,
                transcriptEpoch,
                localCardEpoch,
                view,
                noInviteAuthority,
            ) != authority
        ) {
            // Thrown before the close request, so a mismatched identity sends nothing to the
            // backend.
            throw AuthIdentityChangedException()
        }
        return model.backend.matching.closeNoInviteRequest(waitId, attempt)
    }
}
