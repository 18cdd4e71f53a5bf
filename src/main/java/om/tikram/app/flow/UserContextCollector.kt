package om.tikram.app.flow

import kotlinx.coroutines.flow.FlowCollector
import om.tikram.app.data.model.UserContext

/**
 * Handles active-context changes: re-checks saved-homes authority and passes
 * the active context key to distance sharing and the safety hold.
 */
internal class UserContextCollector(private val model: FlowModel) : FlowCollector<UserContext?> {
    override suspend fun emit(value: UserContext?) {
        model.observeSavedHomesAuthorityInputsChanged()
        // A null context becomes a null key, so both consumers also see the context cleared.
        model.distanceSharing.onContext(value?.key)
        model.onActiveContextForSafetyHold(value?.key)
    }
}
