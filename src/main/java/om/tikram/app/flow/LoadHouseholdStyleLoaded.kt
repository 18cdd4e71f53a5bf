/*
 * Loads household style preferences inside the authority's auth generation; the request owner and
 * the authority are rechecked before the fetch.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.StylePreferences

internal suspend fun FlowModel.loadHouseholdStyleLoaded(
    authority: SavedHomesAuthority,
    requestOwner: Long,
): StylePreferences = backend.ask.withAuthGeneration(authority.authGeneration) {
    loadHouseholdStylePreferences(requestOwner, authority)
}
