package om.tikram.app.flow

import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobNote

/** Looks up the latest own voice note under the owner's request context. */
suspend fun doneRouteLatest(model: FlowModel, owner: JobMediaOwner, j: Job): JobNote? =
    model.backend.ask.withRequestContext(owner.contextKey.orEmpty()) {
        // Returns null without querying notes when the owner is already stale.
        doneRouteLatestNote(model, owner, j)
    }
