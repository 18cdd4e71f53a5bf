package om.tikram.app.flow

import kotlinx.coroutines.flow.StateFlow

/** Collects the epoch state flow for as long as the caller runs; never returns normally. */
internal suspend fun collectEpoch(epoch: StateFlow<Long>, model: FlowModel) {
    // Collecting a StateFlow never completes, so only cancellation of the caller ends this.
    epoch.collect(EpochCollector(model))
}
