package om.tikram.app.notify

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.events.Audience
import om.tikram.app.events.EventMapper
import om.tikram.app.events.ServerEvent

object SafetyNet {

    const val WORK_NAME = "tikram-live-safety-net"

    /**
     * One pass of the safety net: compares fresh jobs, leads and payment intents against what was
     * seen before.
     *
     * Returns the events to post and the state to remember for next time.
     */
    fun diff(
        state: SeenState,
        jobs: List<Job>?,
        leads: List<LeadView>?,
        intents: Map<String, PaymentIntent>,
        contextKey: String?,
    ): Pair<List<ServerEvent>, SeenState> {
        val events = mutableListOf<ServerEvent>()
        // Copies, so the caller's SeenState is never mutated; the returned state is built from
        // these.
        val jobs0 = HashMap(state.jobStatuses)
        val leads0 = HashMap(state.leadStatuses)
        val watch = LinkedHashMap(state.intents)

        // The first pass only records what is already true. Everything present before we started
        // watching happened before we started watching; replaying it would re-announce history.
        for (j in jobs.orEmpty()) {
            // A job with no status emits nothing and keeps its last recorded status.
            val now = j.status ?: continue
            val before = jobs0[j.id]
            // No event on first sighting; EventMapper gets the job as it was, carrying the old
            // status.
            if (state.initialized && before != null && before != now) {
                events += EventMapper.job(j.copy(status = before), j, contextKey)
            }
            jobs0[j.id] = now
            // Start watching the payment intent once the job reaches a finished status.
            val pi = j.paymentIntentId
            // An intent already being watched keeps its original WatchedIntent entry.
            if (pi != null && now in setOf("work_done", "completed", "closed") && pi !in watch) {
                watch[pi] = WatchedIntent(pi, j.id, j.code, j.merchantName)
            }
        }

        for (lead in leads.orEmpty()) {
            val now = lead.status ?: continue
            val before = leads0[lead.invitationId]
            // A pending lead not seen before is a new invitation.
            if (state.initialized && before == null && now in EventMapper.PENDING_LEADS) {
                events += ServerEvent.LeadInvited(
                    lead.invitationId,
                    lead.respondBy,
                    lead.title,
                    lead.distanceKmRounded,
                    lead.priceBaisa,
                    lead.earningsBaisa,
                    EventMapper.whenOf(lead.windows.firstOrNull()),
                    contextKey,
                    lead.proSummary,
                )
            }
            // A lead moving to "revealed" means the job was awarded.
            val jobId = lead.jobId
            // Requiring before != null means a lead first seen already revealed produces no
            // Awarded event.
            if (state.initialized && now == "revealed" && before != null && before != "revealed"
                && jobId != null
            ) {
                events += ServerEvent.Awarded(jobId, lead.invitationId, contextKey)
            }
            leads0[lead.invitationId] = now
        }

        // Report released payouts for watched intents.
        for ((id, intent) in intents) {
            val w = watch[id] ?: continue
            if (intent.status == "released") {
                // Amount is capturedBaisa, falling back to authorisedBaisa when that is null.
                events += ServerEvent.PayoutReleased(
                    Audience.Customer,
                    w.jobId,
                    id,
                    w.jobCode,
                    w.merchantName,
                    intent.capturedBaisa ?: intent.authorisedBaisa,
                    contextKey,
                )
            }
            // Stop watching once the intent is finished.
            if (intent.finished) watch.remove(id)
        }

        // Marked initialized even when both lists are null; ids missing from this pass keep their
        // old status.
        return events to SeenState(
            initialized = true,
            jobStatuses = jobs0,
            leadStatuses = leads0,
            intents = watch,
        )
    }

    // ── Scheduling ──────────────────────────────────────────────────────────────

    /** WorkManager's floor for periodic work is 15 minutes. */
    fun schedule(context: Context) {
        // Runs only while a network is connected.
        val request = PeriodicWorkRequestBuilder<LiveWorker>(15L, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // KEEP leaves an existing schedule alone, so repeated calls don't restart the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
