package om.tikram.app.flow

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import om.tikram.app.R
import om.tikram.app.data.model.InviteRound

/** How often a cancelled round is looked at again for the round that replaced it. */
private const val REQUOTE_POLL_MS = 3_000L

/** The round with the offers that expired here ahead of the server marked expired. */
fun FlowModel.withLocalExpiry(round: InviteRound): InviteRound =
    if (round.offers.none { it.id in expiredOfferIds }) round
    else round.copy(offers = round.offers.map { if (it.id in expiredOfferIds) it.copy(status = "expired") else it })

/**
 * Follows a cancelled (re-quoted) round to the live round that replaced it on the same job: that
 * round becomes the flow's and is marked re-quoted. Runs until found; the caller cancels it.
 */
fun FlowModel.followRequote(round: InviteRound): Job? {
    val jobId = round.jobId ?: return null
    return launchAction {
        while (roundId == round.id) {
            val next = requotedRound(round, backend.matching.jobInviteRounds(jobId))
            if (next != null && roundId == round.id) {
                roundId = next.id
                requotedRoundId = next.id
                persist()
                return@launchAction
            }
            delay(REQUOTE_POLL_MS)
        }
    }
}

/** The offer the offer detail opens, kept with the flow ids. */
fun FlowModel.setChosenOfferId(id: String?) {
    chosenOfferId = id
    persist()
}

/**
 * The chosen offer can't be paid: the server expired it ([reasonExpired]), or it is no longer
 * selectable. An expired offer shows as expired from now on; a stale one reloads the round.
 */
fun FlowModel.offerUnavailable(reasonStale: Boolean, reasonExpired: Boolean = false) {
    val id = chosenOfferId
    if (id != null && reasonExpired) expiredOfferIds = expiredOfferIds + id
    notice = Notice(if (reasonExpired) R.string.flow_offer_expired else R.string.flow_offer_just_expired)
    if (reasonStale) retry()
}

/** The earlier rounds of [jobId], for the re-quote record; none without a job. */
internal suspend fun jobRoundHistory(jobId: String?, model: FlowModel): List<InviteRound> =
    jobId?.let { model.backend.matching.jobInviteRounds(it) }.orEmpty()

/** Picking an offer's slot on the offers screen: the offer becomes the chosen one. */
internal fun pickSlotAction(model: FlowModel): (String) -> Unit = { offerId -> model.setChosenOfferId(offerId) }

/** A pro's reviews opened from an offer in the conversation: the reviews screen shows that technician. */
internal fun reviewsAction(model: FlowModel): (String) -> Unit = { technicianId -> model.reviewTechnicianId = technicianId }

/** Opening the conversation above the offers makes sure its thread is there to load. */
internal fun historyAction(model: FlowModel): () -> Unit = { model.ensureThread() }

/** More detail for the pros of the open round: the words go on the request's conversation. */
fun FlowModel.addRoundDetail(words: String) {
    if (words.isBlank()) return
    send(words.trim(), emptyList(), asOpening = false) {}
}
