/*
 * Declares each read the event poller makes as a suspend function, so every call must run inside a
 * coroutine; the companion picks one implementation from the backend's runtime type.
 */
package om.tikram.app.events

import om.tikram.app.data.live.LiveTikramBackend
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.MessagePage
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.repo.TikramBackend

/**
 * The reads that event polling makes.
 */
interface PollSource {
    suspend fun activeJobs(): List<Job>

    suspend fun job(id: String): Job

    suspend fun changeOrders(jobId: String): List<ChangeOrder>

    suspend fun inviteRound(id: String): InviteRound

    suspend fun invitations(): List<LeadView>

    suspend fun paymentIntent(id: String): PaymentIntent

    suspend fun earnings(): ProEarnings

    /**
     * Unlike the other reads, this one takes a cursor and a wait in seconds from the caller.
     */
    suspend fun messages(threadId: String, afterSeq: Long?, waitS: Int): MessagePage

    /**
     * The nullable result means a caller must handle having no household thread.
     */
    suspend fun householdThread(): ChatThread?

    companion object {
        /** The poll source for [backend]: the backend's service when it is
         *  live, otherwise one reading through the repository. */
        fun of(backend: TikramBackend): PollSource =
            if (backend is LiveTikramBackend) {
                // The is-check smart-casts backend, which makes its service readable here.
                ServicePollSource(backend.service)
            } else {
                // Every backend that is not live takes this branch, whatever its type.
                RepositoryPollSource(backend)
            }
    }
}
