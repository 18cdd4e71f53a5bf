/*
 * Reads a job card through loadAwardedJobCardWithAuth, inside withAuthGeneration for the scope's
 * auth generation, which throws AuthIdentityChangedException if the pro scope stops being current.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.JobCard

suspend fun fetchAwardedJobCard(model: FlowModel, scope: AwardedJobCardReadScope): JobCard =
    model.backend.ask.withAuthGeneration(scope.authGeneration) {
        loadAwardedJobCardWithAuth(model, scope)
    }
