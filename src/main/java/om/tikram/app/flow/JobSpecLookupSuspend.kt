/*
 * Fetches a job spec by id from the ask backend.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.JobSpec

internal suspend fun FlowModel.loadJobSpec(jobSpecId: String): JobSpec {
    return backend.ask.jobSpec(jobSpecId)
}
