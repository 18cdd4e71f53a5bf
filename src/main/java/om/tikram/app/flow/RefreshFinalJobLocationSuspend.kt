/*
 * Reloads a job spec under the auth generation captured in the refresh scope.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.JobSpec

internal suspend fun FlowModel.refreshFinalJobLocation(
    refreshScope: FinalLocationRequestScope,
    jobSpecId: String,
): JobSpec {
    return backend.ask.withAuthGeneration(refreshScope.authGeneration) {
        loadJobSpec(jobSpecId)
    }
}
