package om.tikram.app.flow

import om.tikram.app.data.model.Household
import om.tikram.app.data.net.AuthIdentityChangedException

/**
 * Fetches the household only while [epoch], [account], [origin], [authority] and [contextKey]
 * still pass the current-state check.
 */
internal suspend fun FlowModel.makePlaceDefaultHousehold(
    epoch: Int,
    account: String,
    origin: String,
    authority: SavedHomesAuthority,
    contextKey: String,
): Household {
    if (!makePlaceDefaultCurrent(epoch, account, origin, authority, contextKey)) {
        throw AuthIdentityChangedException()
    }
    // Reached only after the check passes; unlike the home update, this fetch takes no origin.
    return backend.home.household()
}
