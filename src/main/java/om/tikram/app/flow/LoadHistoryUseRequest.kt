package om.tikram.app.flow

import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.net.AuthIdentityChangedException

/** Fetches history use, refusing when the caller's identity is no longer current. */
suspend fun FlowModel.loadHistoryUseRequest(current: () -> Boolean): HomeHistoryUse {
    // Checked before the request, so a changed identity never makes the history call.
    if (!current()) throw AuthIdentityChangedException()
    return backend.home.historyUse()
}
