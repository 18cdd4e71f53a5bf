package om.tikram.app.flow

import om.tikram.app.data.model.ConciergeTurn

/**
 * Fetches the status of a late turn inside the request context of the row's own scope,
 * not the current session's.
 */
suspend fun fetchLateTurn(model: FlowModel, rowScope: PendingSend.Scope, turnId: String): ConciergeTurn =
    model.backend.ask.withRequestContext(rowScope.contextKey) { model.backend.ask.turnStatus(turnId) }
