package om.tikram.app.flow

import kotlinx.coroutines.flow.FlowCollector
import om.tikram.app.data.model.UserContext

/**
 * Re-checks saved-homes authority whenever the list of user contexts changes.
 */
internal class UserContextListCollector(private val model: FlowModel) : FlowCollector<List<UserContext>> {
    /**
     * The list itself is unused; any emission, even an empty list, triggers the re-check.
     */
    override suspend fun emit(value: List<UserContext>) = model.observeSavedHomesAuthorityInputsChanged()
}
