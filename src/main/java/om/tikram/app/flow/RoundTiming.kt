/*
 * Gets the invite timing choice for a spec, with a check that the start-time scope, spec, location
 * and version still hold.
 */
package om.tikram.app.flow

internal suspend fun FlowModel.roundTiming(jobSpecId: String, inviteScope: FinalLocationRequestScope, selectedSpecAtStart: String?, confirmedLocationAtStart: FinalJobLocationState, jobSpecVersion: Int?): String? =
    inviteTimingChoice(jobSpecId) { openRoundInviteScopeCurrent(inviteScope, selectedSpecAtStart, jobSpecId, confirmedLocationAtStart, jobSpecVersion) }
