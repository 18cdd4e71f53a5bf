/*
 * Fetches the job spec with this id from the backend; the result may be null.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.JobSpec

private suspend fun FlowModel.loadCurrentSpec(jobSpecId: String): JobSpec? = backend.ask.jobSpec(jobSpecId)
