/*
 * Fetches the household only when the places refresh for the given epoch and authority is still
 * current.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Household
import om.tikram.app.data.net.AuthIdentityChangedException

internal suspend fun FlowModel.loadHousehold(
    epoch: Int,
    authority: SavedHomesAuthority,
): Household {
    if (!refreshPlacesCurrent(epoch, authority)) throw AuthIdentityChangedException()
    return backend.home.household()
}
