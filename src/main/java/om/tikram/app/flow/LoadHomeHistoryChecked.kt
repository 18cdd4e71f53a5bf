/*
 * Sends the decide request only while current() holds and history use is not Never. It passes the
 * look's damage note and scopes the reply to the household.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.net.AuthIdentityChangedException

internal suspend fun FlowModel.loadHomeHistoryChecked(
    current: () -> Boolean,
    specId: String,
    householdId: String,
    look: () -> HomeHistoryLook,
): HomeHistoryLook {
    // Either failure throws before look() is read or any request goes out.
    if (!current() || historyUse == HomeHistoryUse.Never) {
        throw AuthIdentityChangedException()
    }
    val note = look().damageNote
    return HomeHistory.scoped(
        backend.ask.decideHomeHistory(specId, householdId, true, note),
        householdId,
    )
}
