package om.tikram.app.flow

import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomePatchIn
import om.tikram.app.data.net.AuthIdentityChangedException

/**
 * Marks [homeId] as the default home, but only while [epoch], [account], [origin], [authority]
 * and [contextKey] still pass the current-state check; otherwise the write is rejected.
 */
internal suspend fun FlowModel.makePlaceDefaultUpdate(
    homeId: String,
    origin: String,
    epoch: Int,
    account: String,
    authority: SavedHomesAuthority,
    contextKey: String,
): Home {
    if (!makePlaceDefaultCurrent(epoch, account, origin, authority, contextKey)) {
        throw AuthIdentityChangedException()
    }
    // The patch sets only preferDefault; the same origin that passed the check above is sent with
    // it.
    return backend.home.updateHome(homeId, HomePatchIn(isDefault = true), householdId = origin)
}
