/*
 * Runs makePlaceDefaultHousehold inside the request context keyed by contextKey, so the household
 * is fetched only after its current-state check passes.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Household

internal suspend fun FlowModel.makePlaceDefaultHouseholdBlock(
    contextKey: String,
    epoch: Int,
    account: String,
    origin: String,
    authority: SavedHomesAuthority,
): Household =
    backend.ask.withRequestContext(contextKey) {
        makePlaceDefaultHousehold(epoch, account, origin, authority, contextKey)
    }
