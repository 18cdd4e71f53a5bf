package om.tikram.app.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import om.tikram.app.events.EventPolicy
import om.tikram.app.events.PollSource

/**
 * Background sweep that runs when the live loop is not alive: it diffs fresh server state against
 * the stored seen state of the active context and posts notifications for the resulting events.
 */
class LiveWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val live = LiveUpdates.get(applicationContext)
        // Defer to the live loop when it is running.
        if (live.foreground.value || LiveUpdatesService.running) return Result.success()

        val backend = live.model.backend
        if (!backend.session.state.value.signedIn) return Result.success()
        val active = backend.contexts.active.value ?: return Result.success()
        // Returning here leaves the seen state unread and unsaved.
        val owner = live.notificationOwner() ?: return Result.success()
        // Captured before any fetch, so every post below is checked against the epoch this sweep
        // started in.
        val generation = live.notificationFence.epoch()
        val source = PollSource.of(backend)

        // The seen state is loaded from the active context's own partition.
        val store = SeenStore(applicationContext)
        val old = store.load(active.key)

        try {
        // Fetch through private fail-open helpers: one failed section becomes "absent", and the
        // diff below still runs on every other section.
        val jobs = active.takeIf { it.kind == "customer" }?.let { orNull { source.activeJobs() } }
        val pros = active.takeIf { it.kind == "pro" }?.let { orNull { source.invitations() } }

        // Customers only: read the intents this context already tracks.
        val intents = buildMap {
            if (active.kind == "customer") {
                // Only jobs already tracked are queried. A job new in this sweep gets its intent
                // read on a later run.
                for (jobId in old.intents.keys) {
                    orNull { source.paymentIntent(jobId) }?.let { put(jobId, it) }
                }
            }
        }

        val (events, next) = SafetyNet.diff(old, jobs, pros, intents, active.key)
        // Saved before posting, so a retry after a failed post diffs against this state and does
        // not produce those events again.
        store.save(active.key, next)

        val notifier = SystemNotifier(applicationContext)
        val contexts = backend.contexts.contexts.value
        val language = ProcessSession.get(applicationContext).language
        for (event in events) {
            // Skip events that have no recipient context.
            val recipient = EventPolicy.contextFor(event, contexts, active) ?: continue
            // Resolve the shown reference from the event's own job only — never a fallback that
            // could attach another job's ref.
            val reference = NotificationCopy.jobIdOf(event)?.let { eventJobId ->
                jobs?.firstOrNull { it.id == eventJobId }?.jobRef
                    ?: pros?.firstOrNull { it.jobId == eventJobId }?.shownJobRef()
            }
            live.notificationFence.postIfCurrent(generation, owner, owner, live::notificationOwner) {
                notifier.post(Delivered(event, recipient, owner, generation), language, live.model.category, reference)
            }
        }
        return Result.success()
        } catch (error: CancellationException) {
            // Cancellation is rethrown, never retried.
            throw error
        } catch (_: Exception) { return Result.retry() }
    }

    // Runs a read, turning any failure except cancellation into null.
    private suspend fun <T> orNull(read: suspend () -> T): T? = try {
        read()
    } catch (error: CancellationException) {
        // Coroutine cancellation uses this same exception type, so a cancelled worker stops
        // instead of treating the section as absent.
        throw error
    } catch (_: Exception) {
        null
    }
}
