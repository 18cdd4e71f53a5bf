package om.tikram.app.flow

import om.tikram.app.data.model.JobRef
import om.tikram.app.data.repo.newId

internal class PayWithInviteBooking(
    private val target: PayTarget,
    private val model: FlowModel,
    private val paymentMethodId: String,
    private val onBooked: () -> Unit,
) {
    suspend operator fun invoke() {
        // Award against the stable client id.
        val award = when (target) {
            is PayTarget.ForOffer -> model.backend.matching.acceptAndPay(
                offerId = target.offer.id,
                paymentMethodId = paymentMethodId,
                window = target.offer.earliestWindow,
                clientAwardId = model.clientAwardId,
            )
            is PayTarget.ForKashif -> error("Kashif requests must use invite rounds, not payment awards")
        }
        // Reached only after acceptAndPay returns; if it throws, paying and the client award id
        // stay as they were.
        model.paying = false
        // Renew the client award id only after the award succeeded, so a
        // failed attempt is retried with the same id.
        model.clientAwardId = newId()
        model.jobId = award.job?.id
        // Bind the start prompt to the real job id.
        award.job?.id?.let { model.care.bindPromptToJob(it) }
        model.jobRef = JobRef.read(award.job?.jobRef)
        // Prefer the payment's id, else the job's paymentIntentId; null when neither exists.
        model.intentId = award.payment?.id ?: award.job?.paymentIntentId
        model.roundId = null
        model.chosenOfferId = null
        model.verifiedJobId = null
        model.notHimJobId = null
        // Follow the job's real status; "booked" only when the job has none.
        val status = award.job?.status ?: "booked"
        model.followed = JobStates.stateKey(status)
        model.awaitingRelease = false
        // Persist only after every field above is set.
        model.persist()
        model.resetRateDraft()
        model.startFakeDriver()
        // onBooked runs last, after the state is saved.
        onBooked()
    }
}
