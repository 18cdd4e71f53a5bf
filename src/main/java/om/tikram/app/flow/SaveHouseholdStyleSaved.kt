package om.tikram.app.flow

import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.net.AuthIdentityChangedException

/**
 * Saves the style preferences only while the request owner and the saved-homes
 * authority are still current.
 */
internal suspend fun FlowModel.saveHouseholdStyleSaved(
    authority: SavedHomesAuthority,
    requestOwner: Long,
    next: StylePreferences,
): StylePreferences = backend.ask.withAuthGeneration(authority.authGeneration) {
    // A newer style request or a changed authority makes this request stale, so it throws instead
    // of saving.
    if (requestOwner != householdStyleRequestOwner || !savedHomesAuthorityIsCurrent(authority))
        throw AuthIdentityChangedException()
    backend.home.savePreferences(next)
}
