/*
 * Loads the pro roster through rosterReadScoped inside the expected auth generation's wrapper and
 * returns the token-tagged ProMe result.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ProMe

private suspend fun rosterReadAuth(
    model: FlowModel,
    expectedAuthGeneration: Long,
    currentScope: () -> Boolean,
    rosterToken: ProAcceptReadToken,
): ScopedProAcceptValue<ProMe> = model.backend.ask.withAuthGeneration(expectedAuthGeneration) {
    rosterReadScoped(currentScope, model, rosterToken)
}
