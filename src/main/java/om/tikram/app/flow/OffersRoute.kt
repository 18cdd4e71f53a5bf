package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.R
import om.tikram.app.data.model.InviteRound
import om.tikram.app.feature.ask.ChatLine
import om.tikram.app.feature.match.AddDetailSheet
import om.tikram.app.data.model.Job
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.IconName
import om.tikram.app.feature.match.OffersScreen
import om.tikram.app.feature.match.OffersUiState

/**
 * The offers of the followed invite round: the screen's state and actions come from
 * [offersRouteContent]; the add-detail sheet closes when the route switches to another round.
 */
@Composable
fun OffersRoute(model: FlowModel, back: () -> Unit, go: (String) -> Unit) {
    val round = rememberRound(model)
    val addingDetail = remember(model.roundId) { mutableStateOf(false) }
    val history = rememberThreadHistory(model)
    // Time left on the round's deadline; null when the round has none.
    val remaining = rememberRoundRemaining(round.valueOrNull)
    val now = rememberMinuteNow()
    RemoteContent(round, retry = { model.retry() }) { r ->
        offersRouteContent(model, remaining, history, back, go, addingDetail, now, r)
    }
}

/**
 * Builds the offers screen for one invite round, wiring the screen's state and its pick, review,
 * history, detail and cancel actions.
 */
@Composable
private fun offersRouteContent(
    model: FlowModel,
    remaining: Long?,
    history: List<ChatLine>,
    back: () -> Unit,
    go: (String) -> Unit,
    addingDetail: MutableState<Boolean>,
    now: Long,
    round: InviteRound,
) {
    // The job this round belongs to: the round's own when present, the model's
    // job otherwise.
    val jobId = round.jobId ?: model.jobId
    // The loaded job, kept only while it still matches this round's job; it
    // gates the cancel control.
    val owned = rememberRemote(jobId) {
        // With no job id this stays Loading, so owned stays null and no cancel control is shown.
        if (jobId == null) flowOf<Remote<Job?>>(Remote.Loading)
        else model.backend.jobs.job(jobId)
    }.value.valueOrNull?.takeIf { it.id == jobId }
    // Previous rounds on this job, for the re-quote "earlier offers" record.
    // Reloaded when the round or the reload tick changes.
    val priorRounds = rememberLoad(jobId, round.id, model.reloadTick) {
        jobRoundHistory(jobId, model)
    }.value.valueOrNull.orEmpty()
    // Offers of earlier, closed rounds on this job, shown as closed cards.
    val earlierOffers = closedEarlierOffers(round, priorRounds).map {
        // Cards for closed rounds get no pick id, cannot be picked and show no countdown.
        offerCard(it, pickId = null, language = model.language, licence = offerLicence(model, it.licenceStatement))
            .copy(pick = false, validity = null)
    }
    val sorted = sortedOffers(round)
    // The first offer that can still be picked.
    val pick = sorted.firstOrNull { OfferStep.selectable(it, now) }
    val cards = sorted.map {
        offerCard(it, pick?.id, model.language, offerLicence(model, it.licenceStatement))
    }
    // Label for the "closest" reason.
    val closestLabel = stringResource(R.string.mtd_why_closest)
    // How many were invited: the round's funnel, or the offers plus those still
    // waiting for rounds without one.
    val sentToShops = round.funnel?.invited ?: ((round.waiting ?: 0) + sorted.size)
    // Minutes until the round closes, when the remaining time is known.
    val closesInMin = remaining?.let { closesInMinutes(it) }
    val closed = isRoundClosed(round.status, remaining)
    val ui = OffersUiState(
        answered = sorted.size,
        of = sentToShops,
        closesInMin = closesInMin,
        recommendation = pick?.let { offer ->
            customerWhy(offer.why, model.customerOfferedSlots, closestLabel)
                ?.mapNotNull { it.text }
                ?.joinToString(" · ")?.takeIf { it.isNotBlank() }
        },
        offers = cards,
        pickId = pick?.id,
        pickName = pick?.let { firstName(techName(it)) },
        roundClosed = closed,
        history = history,
        historyKey = diagnosisHistoryKey(model.threadId, model.askFromSeq),
        requoteNotice = requoteNotice(model, round),
        earlierOffers = earlierOffers,
        earlierOffersKey = round.id,
    )
    // Kept across recompositions until model or go change. The chosen id is set before navigating,
    // so the model already has it when the detail route opens.
    val pickOffer: (String) -> Unit = remember(model, go) {
        {
            model.setChosenOfferId(it)
            go("mt-offer-detail")
        }
    }
    // Keyed on pick so the lambda always uses the current pick. With no pick, the chosen id is
    // cleared to null.
    val pickCurrent: () -> Unit = remember(model, pick, go) {
        {
            model.setChosenOfferId(pick?.id)
            go("mt-offer-detail")
        }
    }
    // Keyed on sorted so ids are looked up in the current offer list.
    val viewTechnician: (String) -> Unit = remember(sorted, model, go) {
        { offerId ->
            val offer = sorted.firstOrNull { it.id == offerId }
            val technicianId = offer?.technician?.id
            // The chosen offer is set only for a found offer with a non-blank technician id. The
            // reviews are opened either way.
            if (offer != null && !technicianId.isNullOrBlank()) {
                model.setChosenOfferId(offer.id)
            }
            openTechnicianReviews(model, technicianId, go)
        }
    }
    val pickSlot = remember(model) { pickSlotAction(model) }
    val reviewsAction = remember(model) { reviewsAction(model) }
    val openHistory = remember(model) { historyAction(model) }
    val historyScroll = model.historyScroll
    OffersScreen(
        state = ui,
        back = back,
        pickOffer = pickOffer,
        pickCurrent = pickCurrent,
        viewTechnician = viewTechnician,
        pickSlot = pickSlot,
        reviewsAction = reviewsAction,
        openHistory = openHistory,
        historyScroll = historyScroll,
        // The add-detail affordance only while the round is still open.
        onAddDetail = if (roundOpenForDetail(round.status, remaining)) ({ addingDetail.value = true }) else null,
        jobCancellation = owned?.let { j ->
            @Composable {
                JobCancellationControl(
                    job = j,
                    model = model,
                    onStartNew = remember(model, go, j) {
                        {
                            // Unassigning goes back to the ask flow, marked as coming from cancel
                            // and keeping the job's category.
                            model.openAsk(
                                go,
                                fromCancel = true,
                                category = j.category,
                            )
                        }
                    },
                )
            }
        },
    )
    // Saving hides the sheet before the words are handed to the model.
    if (addingDetail.value) {
        AddDetailSheet(
            onSave = { words ->
                addingDetail.value = false
                model.addRoundDetail(words)
            },
        )
    }
}

/** Icon for an offer reason code. */
internal fun whyIcon(code: String?): IconName = when (code) {
    "first_time_fix" -> IconName.medal
    "favourite" -> IconName.star
    "in_your_slot" -> IconName.clock
    "rating_similar" -> IconName.star
    "speaks_language" -> IconName.globe
    "new_partner_fair_share" -> IconName.tool
    "closest" -> IconName.pin
    else -> IconName.check
}
