/*
 * Starts an invite round for a job spec only while the scope, selected spec, confirmed location
 * and spec version captured at the start still match; otherwise it returns null without calling
 * the backend.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.RoundPlace
import om.tikram.app.data.model.Window

internal suspend fun FlowModel.openRoundInvite(jobSpecId: String, priceCardId: String, windows: List<Window>, place: RoundPlace, jobSpecVersion: Int?, attemptId: String, timing: String, inviteScope: FinalLocationRequestScope, selectedSpecAtStart: String?, confirmedLocationAtStart: FinalJobLocationState): InviteRound? {
    if (!openRoundInviteScopeCurrent(inviteScope, selectedSpecAtStart, jobSpecId, confirmedLocationAtStart, jobSpecVersion)) return null
    return backend.matching.startInviteRound(jobSpecId, priceCardId, windows, place, jobSpecVersion, attemptId, timing)
}
