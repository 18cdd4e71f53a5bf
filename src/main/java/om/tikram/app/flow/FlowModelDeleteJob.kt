package om.tikram.app.flow

import om.tikram.app.data.model.Job

/**
 * Deletes the job [row] for the customer: its task is the job's thread, found by its reference.
 * [done] says whether the server took it; any other failure shows as an error and reports false.
 */
fun FlowModel.deleteJob(row: Job, done: (Boolean) -> Unit) {
    launchAction(onFail = { done(false) }) {
        deleteTask({ backend.ask.jobThread(requireNotNull(row.jobRef)).id }, done)
    }
}
