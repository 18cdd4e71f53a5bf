package om.tikram.app.events

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.repo.Polling

/**
 * The production cross-screen source, built on the sync stream:
 *  - **push** arrives on the sync stream; it is routed to a [ServerEvent] (via [EventMapper]) and,
 *    where an event is **thin** (names a thing but carries no display data — a bare job status,
 *    a bare invitation, a `payment_updated` that could be a release), **hydrated** from the server
 *    on an authoritative read.
 *
 * If the sync step fails the client backs off and keeps trying.
 */
class D039ServerEvents(
    /** Blocks until there is something new ([SyncPushSource]). Thrown errors are not fatal —
     *  they trigger a back-off. */
    private val sync: SyncPushSource,
    /** Authoritative reads for hydrating thin pushes. `null` ⇒ push-only (thin facts stay as carried). */
    private val hydrate: PollSource? = null,
    /**
     * The signed-in customer's planning thread id, resolved **per push** (nullable).
     */
    private val threadId: () -> String? = { null },
    /** Long-poll window requested per cycle (seconds). */
    private val waitS: Int = 25,
) : ServerEvents {

    override val events: Flow<ServerEvent> = channelFlow {
        // The sync loop runs as a sibling of the push collector, so the sync calls that produce
        // pushes and their delivery proceed concurrently. Both stop when the flow's collector is
        // cancelled.
        launch {
            var failures = 0
            while (true) {
                try {
                    sync.sync(waitS) // blocks while "no changes"; returns on any change
                    // Reset on success so the next failure starts again from the shortest
                    // back-off.
                    failures = 0
                } catch (e: CancellationException) {
                    // Rethrown so cancellation is not counted as a sync failure. Otherwise the
                    // loop would keep backing off and retrying after the collector has gone.
                    throw e
                } catch (e: Exception) {
                    // 401: a revoked/expired token must not pin the network loop hot — long fixed
                    // back-off. Everything else backs off too (non-fatal).
                    failures++
                    val wait = if (e is TikramApiException && e.status == 401) 60_000L
                    else Polling.backoffMs(failures)
                    delay(wait)
                }
            }
        }

        // Pushes the mapper returns null for are dropped. The thread id is read fresh for each
        // push.
        sync.pushes.collect { push ->
            val mapped = EventMapper.push(push.key, push.seq, push.body, threadId()) ?: return@collect
            // Hydration runs inline, so events are sent in push order. A slow read holds back the
            // pushes after it.
            send(complete(mapped, push))
        }
    }

    /** Fill thin facts from an authoritative read.
     *  Errors fall back to the event as carried. */
    private suspend fun complete(event: ServerEvent, push: ServerPush): ServerEvent {
        val hydrate = hydrate ?: return event
        return try {
            when {
                // Bare job status: hydrate the status, and pull out the display facts the push omits.
                event is ServerEvent.JobStatusChanged && event.status == null -> {
                    val job = hydrate.job(event.jobId)
                    // The read's display fields replace whatever the push carried, not only the
                    // missing ones.
                    event.copy(
                        status = job.status,
                        techName = job.technician?.displayName,
                        jobCode = job.code,
                        title = job.title,
                        window = EventMapper.whenOf(job.window),
                        warrantyUntil = job.warrantyUntil,
                    )
                }
                // Bare invitation: hydrate the offer's display + respond-by + payout estimate.
                event is ServerEvent.LeadInvited && (event.title == null || event.summary == null) -> {
                    // An invitation absent from the read leaves the event as carried.
                    val invite = hydrate.invitations().firstOrNull { it.invitationId == event.invitationId }
                        ?: return event
                    // Only fields the push left null are filled, so carried values win.
                    event.copy(
                        expiresAt = event.expiresAt ?: invite.respondBy,
                        title = event.title ?: invite.title,
                        distanceKm = event.distanceKm ?: invite.distanceKmRounded,
                        priceBaisa = event.priceBaisa ?: invite.priceBaisa,
                        earningsBaisa = event.earningsBaisa ?: invite.earningsBaisa,
                        window = event.window ?: EventMapper.whenOf(invite.windows.firstOrNull()),
                        summary = event.summary ?: invite.proSummary,
                    )
                }
                // A payment_updated push carries only the payment id, so a second read tells a
                // released payout apart from other updates. Any other read keeps the Unknown event.
                event is ServerEvent.Unknown && push.key == "payments.payment_updated" -> {
                    // Without an id there is nothing to read, so the event stays Unknown.
                    val paymentId = push.body.string("id") ?: return event
                    if (hydrate.paymentIntent(paymentId).status == "released") {
                        // The job is not on the push, so only the payout is reported.
                        ServerEvent.PayoutReleased(audience = Audience.Customer, paymentIntentId = paymentId)
                    } else {
                        event
                    }
                }
                else -> event
            }
        } catch (e: CancellationException) {
            // Same rule as the sync loop: cancellation must escape, while any other error keeps
            // the event.
            throw e
        } catch (e: Exception) {
            event // hydration failure is non-fatal — the event is passed on as carried
        }
    }
}
