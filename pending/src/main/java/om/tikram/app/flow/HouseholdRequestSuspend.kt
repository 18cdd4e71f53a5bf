/*
 * Wraps the household load in a request context keyed by the authority's context key.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Household

internal suspend fun FlowModel.requestHousehold(
    authority: SavedHomesAuthority,
    epoch: Int,
): Household {
    return backend.ask.withRequestContext(authority.contextKey) {
        loadHousehold(epoch, authority)
    }
}
