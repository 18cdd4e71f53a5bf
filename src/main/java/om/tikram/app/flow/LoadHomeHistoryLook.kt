/*
 * Fetches the history for one spec, household, category and leaf, then scopes the reply to that
 * household.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.HomeHistoryLook

suspend fun FlowModel.loadHomeHistoryLook(
    specId: String,
    householdId: String,
    category: String,
    leaf: String,
): HomeHistoryLook = HomeHistory.scoped(backend.ask.homeHistory(specId, householdId, category, leaf), householdId)
