/*
 * Fetches a job by id through the jobs backend, with the call scoped to the given request context.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Job

internal class CancellationJobLookup(
    private val model: FlowModel,
    private val contextKey: String,
    private val id: String,
) : suspend () -> Job? {
    override suspend operator fun invoke(): Job? =
        model.backend.ask.withRequestContext(contextKey) {
            model.backend.jobs.jobNow(id)
        }
}
