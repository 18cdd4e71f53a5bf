/*
 * Deletes a saved home for the given origin, running inside the request context keyed by
 * contextKey.
 */
package om.tikram.app.flow

import om.tikram.app.data.net.AuthIdentityChangedException

internal suspend fun FlowModel.deletePlace(
    homeId: String,
    origin: String,
    epoch: Int,
    account: String,
    authority: SavedHomesAuthority,
    contextKey: String,
) {
    backend.ask.withRequestContext(contextKey) {
        // If the identity has gone stale, this throws before deleteHome runs, so nothing is
        // deleted.
        if (!deletePlaceCurrent(epoch, account, origin, authority, contextKey)) {
            throw AuthIdentityChangedException()
        }
        backend.home.deleteHome(homeId, origin)
    }
}
