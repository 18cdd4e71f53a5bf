package om.tikram.app.notify

import androidx.compose.runtime.State

import om.tikram.app.flow.FlowModel

/**
 * Collects [LiveUpdates.events] with a [DeliveredCollector] until cancelled;
 * the shared flow never completes.
 */
internal suspend fun collectLiveUpdates(
    live: LiveUpdates,
    model: FlowModel,
    inbox: LiveInbox,
    currentRoute: State<String>,
    currentReplace: State<(String) -> Unit>,
    currentGo: State<(String) -> Unit>,
) {
    // One collector serves the whole collection. It reads the states on every emission, so later
    // callback changes still apply.
    live.events.collect(DeliveredCollector(live, model, inbox, currentRoute, currentReplace, currentGo))
}
