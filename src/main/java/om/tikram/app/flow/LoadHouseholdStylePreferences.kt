/*
 * Fetches home style preferences, but first throws AuthIdentityChangedException if requestOwner no
 * longer matches householdStyleRequestOwner or the authority is no longer current.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.net.AuthIdentityChangedException

internal suspend fun FlowModel.loadHouseholdStylePreferences(
    requestOwner: Long,
    authority: SavedHomesAuthority,
): StylePreferences {
    if (requestOwner != householdStyleRequestOwner || !savedHomesAuthorityIsCurrent(authority)) {
        throw AuthIdentityChangedException()
    }
    return backend.home.preferences()
}
