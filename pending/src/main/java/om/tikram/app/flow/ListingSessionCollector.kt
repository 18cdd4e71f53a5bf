/*
 * Lets a session-state flow be collected straight into the flow model.
 */
package om.tikram.app.flow

import kotlinx.coroutines.flow.FlowCollector
import om.tikram.app.data.repo.SessionState

/**
 * Forwards each session state to [FlowModel.observeListingSession].
 */
internal class ListingSessionCollector(private val model: FlowModel) : FlowCollector<SessionState> {
    /**
     * Suspends until the model handles this state, so the next state waits.
     */
    override suspend fun emit(value: SessionState) = model.observeListingSession(value)
}
