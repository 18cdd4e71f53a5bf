package om.tikram.app.notify

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

import om.tikram.app.flow.FlowModel

/**
 * Collects [LiveUpdates.events] with a [DeliveredCollector] until cancelled;
 * the shared flow never completes.
 */
internal suspend fun collectLiveUpdates(
    live: LiveUpdates,
    model: FlowModel,
    inbox: LiveInbox,
    currentRoute: State<String?>,
    currentReplace: State<(String) -> Unit>,
    currentGo: State<(String) -> Unit>,
) {
    // One collector serves the whole collection. It reads the states on every emission, so later
    // callback changes still apply.
    live.events.collect(DeliveredCollector(live, model, inbox, currentRoute, currentReplace, currentGo))
}

/**
 * Follows [LiveUpdates.events] into the screens of [model] until cancelled: [route] is read, and
 * [replace] or [go] called, afresh for every event.
 */
internal suspend fun LiveUpdates.follow(
    model: FlowModel,
    inbox: LiveInbox,
    route: () -> String?,
    replace: (String) -> Unit,
    go: (String) -> Unit,
) = collectLiveUpdates(
    this, model, inbox, object : State<String?> { override val value get() = route() }, mutableStateOf(replace), mutableStateOf(go),
)
