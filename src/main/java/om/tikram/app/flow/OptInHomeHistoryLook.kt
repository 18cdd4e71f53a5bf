/*
 * Opts the household into home history for this spec by asking the backend under the saved-homes
 * auth generation, and returns the answer scoped to that household.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.net.AuthIdentityChangedException

internal class OptInHomeHistoryLook(
    private val model: FlowModel,
    private val authority: SavedHomesAuthority,
    private val current: () -> Boolean,
    private val specId: String,
    private val householdId: String,
    private val damageNote: String,
) {
    suspend operator fun invoke(): HomeHistoryLook =
        model.backend.ask.withAuthGeneration(authority.authGeneration) {
            // Checked inside the generation block before the backend call, so a stale request or
            // history use set to Never sends nothing and ends in AuthIdentityChangedException.
            if (!current() || model.historyUse == HomeHistoryUse.Never) throw AuthIdentityChangedException()
            val opt = model.backend.ask.decideHomeHistory(
                specId,
                householdId,
                true,
                damageNote,
            )
            HomeHistory.scoped(opt, householdId)
        }
}
