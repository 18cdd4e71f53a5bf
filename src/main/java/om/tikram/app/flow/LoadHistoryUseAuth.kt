package om.tikram.app.flow

import om.tikram.app.data.model.HomeHistoryUse

/** Reads the history-use setting under the authority's auth generation. */
suspend fun FlowModel.loadHistoryUseAuth(
    authority: SavedHomesAuthority,
    current: () -> Boolean,
) = backend.ask.withAuthGeneration(authority.authGeneration) {
    // The current check runs inside the block, under the authority's generation.
    loadHistoryUseRequest(current)
}
