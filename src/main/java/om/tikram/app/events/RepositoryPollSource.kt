package om.tikram.app.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.MessagePage
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.TikramBackend

/**
 * Adapts the repositories, which each return a `Flow` of [Remote] states, to
 * [PollSource]'s suspend calls by awaiting the first emission that is no longer
 * `Remote.Loading`: a ready value is returned, a failure is thrown.
 *
 * The repository handles are read off [TikramBackend] on every call rather than held.
 */
class RepositoryPollSource(private val backend: TikramBackend) : PollSource {

    /**
     * Suspends until the first non-Loading state; if the flow completes without one, first throws
     * NoSuchElementException.
     */
    private suspend fun <T> now(flow: Flow<Remote<T>>): T =
        when (val r = flow.first { it !is Remote.Loading }) {
            is Remote.Ready -> r.value
            is Remote.Failed -> throw r.error
            // Never taken, since first already skipped every Loading state.
            Remote.Loading -> error("unreachable")
        }

    override suspend fun householdThread(): ChatThread = backend.ask.householdThread()

    /** Reads the thread once and returns the messages newer than [afterSeq]; [waitS] is not used here. */
    override suspend fun messages(threadId: String, afterSeq: Long?, waitS: Int): MessagePage {
        val all = now(backend.ask.messages(threadId))
        // Without a cursor nothing is reported as new; only the highest seq is returned.
        val newer = if (afterSeq == null) emptyList() else all.filter { it.seq > afterSeq }
        // Example: seqs 3, 5, 7 with afterSeq 5 give messages [7] and cursor 7. An empty thread
        // gives cursor null.
        return MessagePage(newer, all.maxOfOrNull { it.seq }, null)
    }

    override suspend fun activeJobs(): List<Job> = now(backend.home.activeJobs())

    /**
     * Read straight from the repository, not through now, so no Remote unwrapping applies. A job
     * the repository does not have fails the read, as a failed state does in now.
     */
    override suspend fun job(id: String): Job = backend.jobs.jobNow(id) ?: throw NoSuchElementException("job $id")

    override suspend fun changeOrders(jobId: String): List<ChangeOrder> =
        now(backend.jobs.changeOrders(jobId))

    override suspend fun inviteRound(id: String): InviteRound = now(backend.matching.inviteRound(id))

    override suspend fun paymentIntent(id: String): PaymentIntent = now(backend.jobs.paymentIntent(id))

    override suspend fun invitations(): List<LeadView> = now(backend.pro.invitations())

    override suspend fun earnings(): ProEarnings = now(backend.pro.earnings())
}
