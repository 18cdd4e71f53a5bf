package om.tikram.app.flow

import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.net.AuthIdentityChangedException

internal class PostHistoryLook(
    private val model: FlowModel,
    private val authority: SavedHomesAuthority,
    private val current: () -> Boolean,
    private val call: suspend () -> HomeHistoryLook,
    private val householdId: String,
) {
    suspend operator fun invoke(): HomeHistoryLook =
        // Runs under the saved-homes auth generation; a stale request or
        // history use set to Never ends in AuthIdentityChangedException.
        model.backend.ask.withAuthGeneration(authority.authGeneration) {
            if (!current() || model.historyUse == HomeHistoryUse.Never) throw AuthIdentityChangedException()
            // call() runs only after the check passes, so a stale request sends nothing; its
            // result is then scoped to householdId.
            HomeHistory.scoped(call(), householdId)
        }
}
