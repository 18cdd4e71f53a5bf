package om.tikram.app.flow

import om.tikram.app.data.repo.Polling

/** Delegates a fresh poll pass to Polling.refresh. */
suspend fun requestRefreshPoll() {
    // Any exception from Polling.refresh reaches the caller unchanged.
    Polling.refresh()
}
