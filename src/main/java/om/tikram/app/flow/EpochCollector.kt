package om.tikram.app.flow

import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-checks saved-homes authority on every epoch advance. The value itself is
 * ignored; only the delivery matters.
 */
internal class EpochCollector(private val model: FlowModel) : FlowCollector<Long> {
    /**
     * When fed from a StateFlow, equal consecutive epochs are not delivered again.
     */
    override suspend fun emit(value: Long) = model.observeSavedHomesAuthorityInputsChanged()
}
