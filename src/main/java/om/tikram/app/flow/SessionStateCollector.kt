package om.tikram.app.flow

import kotlinx.coroutines.flow.FlowCollector
import om.tikram.app.data.repo.SessionState
import om.tikram.app.location.DistanceSharing

/**
 * Handles raw session changes: re-checks saved-homes authority, records the
 * verified session user (or none when signed out) and stops distance sharing
 * once the session is signed out.
 */
internal class SessionStateCollector(private val model: FlowModel) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        model.observeSavedHomesAuthorityInputsChanged()
        // The verified id is recorded only while signed in; signed-out states always record null.
        model.noteSessionUser(if (value.signedIn) value.verifiedUserId else null)
        // Runs on every signed-out emission, including repeated ones.
        if (!value.signedIn) model.distanceSharing.stop()
    }
}
