package om.tikram.app.flow

/** Runs the history lookup under the authority's auth generation. */
suspend fun FlowModel.loadHomeHistoryLookAuth(
    authority: SavedHomesAuthority,
    specId: String,
    householdId: String,
    category: String,
    leaf: String,
) = backend.ask.withAuthGeneration(authority.authGeneration) {
    // Unlike the decide path, nothing checks current or history-use before this lookup.
    loadHomeHistoryLook(specId, householdId, category, leaf)
}
