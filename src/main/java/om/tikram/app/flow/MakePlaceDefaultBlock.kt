/*
 * Runs makePlaceDefaultUpdate inside the request context keyed by contextKey and returns the
 * updated Home, letting its exception propagate.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Home

internal suspend fun FlowModel.makePlaceDefaultBlock(
    contextKey: String,
    homeId: String,
    origin: String,
    epoch: Int,
    account: String,
    authority: SavedHomesAuthority,
): Home =
    backend.ask.withRequestContext(contextKey) {
        makePlaceDefaultUpdate(homeId, origin, epoch, account, authority, contextKey)
    }
