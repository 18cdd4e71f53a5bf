package om.tikram.app.flow

import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.net.AuthIdentityChangedException

/**
 * Saves a history use under the authority's auth generation, failing if the
 * caller is no longer current.
 */
internal suspend fun FlowModel.saveHistoryUseSaved(
    authority: SavedHomesAuthority,
    current: () -> Boolean,
    next: HomeHistoryUse,
): HomeHistoryUse {
    // The currency check runs inside the auth-generation block, right before the write, so a stale
    // caller throws instead of saving.
    return backend.ask.withAuthGeneration(authority.authGeneration) {
        if (!current()) throw AuthIdentityChangedException()
        backend.home.saveHistoryUse(next)
    }
}
