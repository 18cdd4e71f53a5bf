package om.tikram.app.notify

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

import om.tikram.app.events.EventPolicy
import om.tikram.app.flow.FlowModel

/** Handles each [Delivered] from [LiveUpdates.events]: either navigates or
 *  shows a banner in [inbox]. The route and navigation callbacks come in as
 *  states so every emission reads their latest values. */
internal class DeliveredCollector(
    private val live: LiveUpdates,
    private val model: FlowModel,
    private val inbox: LiveInbox,
    private val currentRoute: State<String?>,
    private val currentReplace: State<(String) -> Unit>,
    private val currentGo: State<(String) -> Unit>,
) : FlowCollector<Delivered> {
    override suspend fun emit(value: Delivered) {
        // Ignore deliveries that belong to another notification owner or an
        // older fence epoch.
        if (value.origin != live.notificationOwner() ||
            value.sourceEpoch != live.notificationFence.epoch()
        ) return
        val event = value.event
        // Captures the model's flow state once, so this delivery's routing works from one
        // consistent view.
        val ids = FlowIds(
            model.threadId,
            model.roundId,
            model.jobId,
            model.lastJobRank,
            model.arrivalVerified,
            model.awardedJobId,
            model.awaitingRelease,
            model.backend.contexts.active.value?.kind,
        )
        val action = InAppRouter.decide(event, currentRoute.value, ids, value.context.key)
        if (action == InAppAction.None) return
        when (action) {
            is InAppAction.Move -> {
                // The job rank only ever moves up.
                action.jobRank?.let { if (it > model.lastJobRank) model.lastJobRank = it }
                (if (action.replace) currentReplace else currentGo).value(action.route)
            }
            is InAppAction.Banner -> {
                // Read once so jobs and leads come from the same snapshot. Null leads are treated
                // as an empty list.
                val snap = live.snapshot.value
                val copy = NotificationCopy.forEvent(
                    event,
                    model.category,
                    EventPolicy.visitOnly(value.context),
                    NotificationCopy.refOf(
                        event,
                        snap.jobs,
                        snap.leads ?: emptyList(),
                        model.jobId,
                        model.awardedJobId,
                        model.jobRef,
                    ),
                )
                // A null copy means the event has no text. Nothing is shown, and the badges and
                // latest link stay unchanged.
                if (copy != null) {
                    inbox.show(copy, action.link, event)
                }
            }
            InAppAction.None -> Unit
        }
    }
}
