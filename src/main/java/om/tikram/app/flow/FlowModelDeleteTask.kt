package om.tikram.app.flow

import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException

/** Delete the resolved task; a 409 conflict shows a notice and reports failure. The model is retried either way. */
internal suspend fun FlowModel.deleteTask(
    resolve: suspend () -> String,
    onDone: (Boolean) -> Unit,
) {
    val id = resolve()
    try {
        backend.ask.deleteTask(id)
    } catch (e: TikramApiException) {
        if (e.status == 409) {
            notice = Notice(R.string.jobs_delete_changed)
            onDone(false)
            retry()
            return
        }
        // Any other status rethrows, skipping onDone and retry.
        throw e
    }
    // Only on success; drops the carried request when threadId is the deleted id.
    if (threadId == id) dropCarriedRequest()
    onDone(true)
    retry()
}
