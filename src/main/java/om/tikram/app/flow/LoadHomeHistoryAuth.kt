package om.tikram.app.flow

import om.tikram.app.data.model.HomeHistoryLook

/** Revalidates history-use under the authority's auth generation before the
 * decide request is sent. */
suspend fun FlowModel.loadHomeHistoryAuth(
    authority: SavedHomesAuthority,
    current: () -> Boolean,
    specId: String,
    householdId: String,
    look: () -> HomeHistoryLook,
) = backend.ask.withAuthGeneration(authority.authGeneration) {
    // The checks run inside the block, under the authority's generation, before the decide
    // request.
    loadHomeHistoryChecked(current, specId, householdId, look)
}
