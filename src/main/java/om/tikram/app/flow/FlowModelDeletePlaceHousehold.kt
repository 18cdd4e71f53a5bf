/*
 * Fetches the household inside the request context keyed by contextKey, after the same identity
 * check that deletePlace makes.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Household
import om.tikram.app.data.net.AuthIdentityChangedException

internal suspend fun FlowModel.deletePlaceHousehold(
    epoch: Int,
    account: String,
    origin: String,
    authority: SavedHomesAuthority,
    contextKey: String,
): Household =
    backend.ask.withRequestContext(contextKey) {
        // Throwing here means no household is fetched once the identity has changed.
        if (!deletePlaceCurrent(epoch, account, origin, authority, contextKey)) {
            throw AuthIdentityChangedException()
        }
        backend.home.household()
    }
