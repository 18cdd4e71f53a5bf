package om.tikram.app.data.live

import kotlinx.coroutines.flow.Flow
import om.tikram.app.data.model.AmountDue
import om.tikram.app.data.model.ApprovalDecisionIn
import om.tikram.app.data.model.ArrivalIn
import om.tikram.app.data.model.ArrivalVerification
import om.tikram.app.data.model.CancelJobIn
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.Category
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChangeOrderDecisionIn
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.ConcernAck
import om.tikram.app.data.model.ConcernIn
import om.tikram.app.data.model.ConfirmIn
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeCreateIn
import om.tikram.app.data.model.HomeMemberIn
import om.tikram.app.data.model.HomeMemberPatch
import om.tikram.app.data.model.HomePatchIn
import om.tikram.app.data.model.HomeRoom
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.HouseholdSummary
import om.tikram.app.data.model.InviteBody
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.JobNoteIn
import om.tikram.app.data.model.MemberPatch
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.Rating
import om.tikram.app.data.model.RatingIn
import om.tikram.app.data.model.RatingsIn
import om.tikram.app.data.model.TimelineEntry
import om.tikram.app.data.model.Tip
import om.tikram.app.data.model.TipIn
import om.tikram.app.data.model.Tracking
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.ContextRepository
import om.tikram.app.data.repo.HomeRepository
import om.tikram.app.data.repo.JobRepository
import om.tikram.app.data.repo.Polling
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.repo.newId

// Live backend: its nested home and job repositories forward calls to the backend
// service and poll for changes.
class LiveTikramBackend(
    val service: TikramService,
) : TikramBackend {

    private val sessionRepo = LiveSessionRepository(service)
    override val session: SessionRepository = sessionRepo
    /**
     * Must come after sessionRepo because it takes the session, and it starts polling as soon as
     * the backend is built.
     */
    private val contextRepo = LiveContextRepository(service, session).also { it.start() }
    override val contexts: ContextRepository = contextRepo
    private val jobs: JobRepository = LiveJobRepository()
    /**
     * Inner classes, so both repositories reach the same service, sessionRepo and contextRepo as
     * this backend.
     */
    private val housesHolds = LiveHomeRepository()
    override fun home(): HomeRepository = housesHolds
    override fun jobs(): JobRepository = jobs

    private inner class LiveHomeRepository : HomeRepository {
        override suspend fun households(): List<HouseholdSummary> = service.households()

        override suspend fun createHousehold(name: String): Household {
            val household = service.createHousehold(name)
            // Refresh the user's contexts, then switch to the new household's customer context.
            sessionRepo.refreshMe()
            // The context list is read only after refreshMe has returned. If no customer context
            // matches the new household id, no switch happens and the household is still returned.
            val newContext = contextRepo.contexts.value.firstOrNull {
                it.kind == "customer" && it.householdId == household.id
            }
            if (newContext != null) contextRepo.switchTo(newContext)
            return household
        }

        override suspend fun createHome(body: HomeCreateIn, householdId: String?): Home =
            service.createHome(body, householdId)

        override suspend fun updateHome(id: String, body: HomePatchIn, householdId: String?): Home =
            service.updateHome(id, body, householdId)

        override suspend fun deleteHome(id: String, householdId: String?) = service.deleteHome(id, householdId)
        override suspend fun rooms(homeId: String): List<HomeRoom> = service.rooms(homeId)
        override suspend fun addRoom(homeId: String, kind: String, label: String): HomeRoom =
            service.addRoom(homeId, kind, label)

        override suspend fun homeMembers(homeId: String): List<HouseholdMember> =
            service.homeMembers(homeId)

        override suspend fun inviteHomeMember(homeId: String, body: HomeMemberIn): HouseholdMember =
            service.inviteHomeMember(homeId, body)

        override suspend fun patchHomeMember(
            homeId: String,
            memberId: String,
            body: HomeMemberPatch,
        ): HouseholdMember = service.patchHomeMember(homeId, memberId, body)

        override suspend fun removeHomeMember(homeId: String, memberId: String) =
            service.removeHomeMember(homeId, memberId)

        override suspend fun inviteMember(householdId: String?, body: InviteBody): HouseholdInvitation =
            service.inviteMember(householdId, body)

        override suspend fun invitations(householdId: String?): List<HouseholdInvitation> =
            service.householdInvitations(householdId)
        override suspend fun cancelInvitation(householdId: String?, code: String) =
            service.cancelInvitation(householdId, code)
        override suspend fun invitation(code: String): HouseholdInvitation =
            service.householdInvitation(code)
        override suspend fun acceptInvitation(code: String): HouseholdMember =
            service.acceptInvitation(code)
        override suspend fun declineInvitation(code: String): HouseholdInvitation =
            service.declineInvitation(code)
        override suspend fun patchMember(householdId: String?, memberId: String, body: MemberPatch): HouseholdMember =
            service.patchMember(householdId, memberId, body)
        override suspend fun removeMember(householdId: String?, memberId: String) =
            service.removeMember(householdId, memberId)

        override suspend fun categories(): List<Category> = service.categories()

        /**
         * Polls every 15 s, which is slower than the 5 s used for a single job's detail screens.
         */
        override fun activeJobs(): Flow<Remote<List<Job>>> =
            Polling.poll(15_000L) { service.jobs("active") }

        override fun pastJobs(): Flow<Remote<List<Job>>> =
            Polling.poll(15_000L) { service.jobs("past") }

        // One-shot read of past jobs, without polling.
        override suspend fun pastJobsOnce(): List<Job> = service.jobs("past").value.items
    }

    private inner class LiveJobRepository : JobRepository {

        /**
         * Polls every 5 s for as long as the flow is collected.
         */
        override fun job(id: String): Flow<Remote<Job>> =
            Polling.poll(5_000L) { service.job(id) }

        /**
         * A single fetch with no polling, returning the unwrapped job.
         */
        override suspend fun jobNow(id: String): Job = service.job(id).value

        override suspend fun cancellationQuote(jobId: String): CancellationQuote =
            service.cancellationQuote(jobId)

        override suspend fun cancelJob(jobId: String, body: CancelJobIn): Job =
            service.cancelJob(jobId, body)

        override suspend fun timeline(id: String): List<TimelineEntry> = service.timeline(id)

        /**
         * Polls every 5 s, the same rate as the job detail.
         */
        override fun tracking(jobId: String): Flow<Remote<Tracking>> =
            Polling.poll(5_000L) { service.tracking(jobId) }

        /**
         * A new clientLatticePointId is made on every call, so calling again sends a different id.
         */
        override suspend fun verifyArrival(jobId: String, itsHim: Boolean): ArrivalVerification =
            service.arrival(
                jobId,
                ArrivalIn(
                    clientLatticePointId = newId(),
                    answer = if (itsHim) "its_him" else "not_him",
                ),
            )

        /**
         * Like verifyArrival, each call makes a fresh id, so two calls never share one.
         */
        override suspend fun anotherPro(jobId: String): InviteRound =
            service.anotherPro(jobId, newId())

        override fun changeOrders(jobId: String): Flow<Remote<List<ChangeOrder>>> =
            Polling.poll(5_000L) { service.changeOrders(jobId) }

        /**
         * Version and amount are copied from the ChangeOrder passed in. An outdated instance sends
         * an outdated version and amount, so pass the latest one from changeOrders().
         */
        override suspend fun approveChangeOrder(changeOrder: ChangeOrder): ChangeOrder =
            service.approveChangeOrder(
                changeOrder.id,
                ChangeOrderDecisionIn(
                    clientMessageId = newId(),
                    version = changeOrder.version,
                    amountGuardBaisa = changeOrder.amountBaisa,
                ),
            )

        /**
         * Carries the same version and amount fields as an approval. A null reason is passed
         * through unchanged.
         */
        override suspend fun declineChangeOrder(changeOrder: ChangeOrder, reason: String?): ChangeOrder =
            service.declineChangeOrder(
                changeOrder.id,
                ChangeOrderDecisionIn(
                    clientMessageId = newId(),
                    version = changeOrder.version,
                    amountGuardBaisa = changeOrder.amountBaisa,
                    reason = reason,
                ),
            )

        override suspend fun amountDue(jobId: String): AmountDue = service.amountDue(jobId)

        override suspend fun completion(jobId: String): CompletionReport =
            service.completion(jobId)

        /**
         * Shortcut for answerJob that always sends the answer "works".
         */
        override suspend fun confirmWorks(jobId: String): Job =
            service.confirm(jobId, ConfirmIn("works"))

        override suspend fun answerJob(jobId: String, answer: ConfirmIn): Job =
            service.confirm(jobId, answer)

        override suspend fun acceptReturn(jobId: String): Job =
            service.acceptReturn(jobId)

        override suspend fun chooseJobDoneResolution(jobId: String, choice: String): Job =
            service.chooseJobDoneResolution(jobId, choice)

        /**
         * true maps to "approve" and false to "decline"; no other value is sent.
         */
        override suspend fun decideApproval(jobId: String, approve: Boolean): Job =
            service.decideApproval(
                jobId,
                ApprovalDecisionIn(if (approve) "approve" else "decline"),
            )

        /**
         * Polls every 10 s and stops once an emitted intent reports finished. If it never
         * finishes, polling continues for as long as the flow is collected.
         */
        override fun paymentIntent(id: String): Flow<Remote<PaymentIntent>> =
            Polling.poll(10_000L, stopWhen = { it.finished }) {
                service.paymentIntent(id)
            }

        /**
         * Always sends exactly two ratings: technician stars and a result thumb. For example, a
         * thumbs-up sends score 1 and a thumbs-down sends 0, both on the "thumbs" scale.
         */
        override suspend fun rate(
            jobId: String,
            technicianStars: Int,
            resultThumbsUp: Boolean,
            tags: List<String>,
            privateNote: String?,
            publicReview: String?,
        ): List<Rating> = service.rate(
            jobId,
            RatingsIn(
                ratings = listOf(
                    RatingIn(
                        target = "technician",
                        score = technicianStars,
                        scale = "stars5",
                        tags = tags.ifEmpty { null },
                    ),
                    RatingIn(
                        target = "result",
                        score = if (resultThumbsUp) 1 else 0,
                        scale = "thumbs",
                    ),
                ),
                text = privateNote,
                publicText = publicReview,
            ),
        )

        /**
         * The caller supplies clientTipId, unlike the calls here that make their own ids. Reusing
         * the same id across retries is up to the caller.
         */
        override suspend fun tip(jobId: String, amountBaisa: Long, clientTipId: String): Tip =
            service.tip(jobId, TipIn(clientTipId, amountBaisa))

        override suspend fun reportConcern(body: ConcernIn): ConcernAck =
            service.reportConcern(body)

        override suspend fun notes(jobId: String): List<JobNote> = service.jobNotes(jobId)

        /**
         * Text is trimmed, and empty or whitespace-only text is sent as null. For example, "  hi "
         * becomes "hi" and "   " becomes null. clientMessageId may be null and is forwarded as
         * given.
         */
        override suspend fun postNote(
            jobId: String,
            kind: String,
            text: String?,
            mediaId: String?,
            clientMessageId: String?,
        ): JobNote = service.postJobNote(
            jobId,
            JobNoteIn(
                clientMessageId = clientMessageId,
                kind = kind,
                text = text?.trim()?.ifBlank { null },
                mediaId = mediaId,
            ),
        )
    }
}
