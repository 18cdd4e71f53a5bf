/*
 * Builds the change-order approval screen by loading the job and its change orders, picking one
 * order and mapping its baisa amounts into a ChangeOrderUiState. Until both the job and a chosen
 * order exist, a status screen shows the load or failure state with retry. Approve and decline
 * both run decideChangeOrder inside model.launchAction, differing only in the boolean, and share
 * one onApproved callback that follows to "jb-tracking-working".
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.ask.PhotoNote
import om.tikram.app.feature.ask.loadChatPhoto
import om.tikram.app.feature.job.ChangeOrderScreen
import om.tikram.app.feature.job.ChangeOrderUiState

// ---------------------------------------------------------------------------
// Change order for approval
// ---------------------------------------------------------------------------

/**
 * The change-order approval route (`jb-change-order`). The customer sees what was found (title
 * and facts), the labour and part amounts, and the diagnosis math, then approves or declines.
 */
@Composable
fun ChangeOrderRoute(model: FlowModel, up: () -> Unit, follow: (String) -> Unit, go: (String) -> Unit = {}) {
    val remote = rememberJob(model)
    FollowJob(model, remote, "jb-change-order", follow)
    // The change orders are loaded separately, keyed by the job.
    val jobId = model.jobId
    val orders by rememberRemote(jobId) {
        // With no job id the flow stays at Loading, so the route keeps showing the status screen.
        if (jobId == null) flowOf(Remote.Loading) else model.backend.jobs.changeOrders(jobId)
    }
    val job = remote.valueOrNull
    // The order awaiting the customer, else the latest one.
    val changeOrder = orders.valueOrNull?.let { list ->
        list.firstOrNull { it.awaitingCustomer } ?: list.lastOrNull()
    }
    if (job == null || changeOrder == null) {
        // A failed job load takes priority; otherwise the change-order state is what the status
        // screen reflects.
        StatusScreen(remote as? Remote.Failed ?: orders, { model.retry() }, back = up)
        return
    }
    // The decision depends on the current household access and on whether the order carries an
    // amount.
    val decision = changeOrderDecision(model.currentHouseholdAccess(), changeOrder.amountBaisa != null)
    // The household owner's name is only loaded when the decline action is not shown.
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val householdScope = activeListScope(session, active)
    // Keyed on the active list scope and on showDecline, so a context switch or a flip of the
    // decline flag starts a new load.
    val household by rememberScopedLoad(householdScope, decision.showDecline) {
        if (decision.showDecline) null else model.backend.home.household()
    }
    val ownerName = household.valueOrNull
        ?.members
        ?.firstOrNull { it.role == "owner" }
        ?.name
        ?.let(::firstName)
        ?.takeIf { it.isNotBlank() } // unknown owner → no bold name, never a generic stand-in
    val labourPart = changeOrder.lines.firstOrNull()
    // Labour and part text is shown only when the first line has both amounts; otherwise the
    // order's reference, or empty text.
    val lineSub = if (labourPart != null && labourPart.labourBaisa != null && labourPart.partBaisa != null)
        stringResource(R.string.flow_labour_part, formatOmr(labourPart.labourBaisa), formatOmr(labourPart.partBaisa))
    else changeOrder.reference.orEmpty()
    // Paid so far: the amount due, else booked plus service fee.
    val feePaid: Long? = job.price?.let { price ->
        price.amountDueBaisa ?: price.bookedBaisa?.let { it + (price.serviceFeeBaisa ?: 0L) }
    }
    // The server's new amount due wins; otherwise it is paid-so-far plus the order amount, e.g.
    // 5000 + 12000 = 17000 baisa, and null if either is missing.
    val totalDue = changeOrder.newAmountDueBaisa ?: feePaid?.let { fee ->
        changeOrder.amountBaisa?.let { fee + it }
    }
    // Remembered by follow so the approve and decline lambdas below keep stable keys across
    // recompositions.
    val onApproved = remember(follow) { { follow("jb-tracking-working") } }
    // approveAmount exists only when a diagnosis rule is set and is the amount minus the diagnosis
    // credit, floored at zero: 3000 with a 5000 credit gives 0.
    val ui = ChangeOrderUiState(
        tech = techOf(job),
        found = changeOrder.findingTitle.orEmpty(),
        foundSub = changeOrder.findingFacts.mapNotNull { it.text }.joinToString(" · "),
        line = labourPart?.label.orEmpty(),
        lineSub = lineSub,
        lineAmount = formatOmr(changeOrder.amountBaisa),
        approveAmount = changeOrder.amountBaisa
            ?.takeIf { changeOrder.diagnosisRule != null }
            ?.let { formatOmr((it - (changeOrder.diagnosisCreditBaisa ?: 0L)).coerceAtLeast(0L)) },
        paidSoFar = formatOmr(feePaid),
        newTotal = formatOmr(totalDue),
        diagnosisMath = if (changeOrder.visitFeeBaisa != null && changeOrder.amountBaisa != null) {
            val repair = formatOmr(changeOrder.amountBaisa)
            val visitFee = formatOmr(changeOrder.visitFeeBaisa)
            // Diagnosis math needs both a visit fee and an amount; only the "credited" rule shows
            // the net repair figure, and any other rule uses the separate wording.
            if (changeOrder.diagnosisRule == "credited") stringResource(
                R.string.diagnosis_math_credited,
                repair,
                visitFee,
                formatOmr((changeOrder.amountBaisa - (changeOrder.diagnosisCreditBaisa ?: 0L)).coerceAtLeast(0L)),
            ) else stringResource(R.string.diagnosis_math_separate, repair, visitFee)
        } else null,
        callAvailable = visitCallShown(),
        canApprove = decision.showApprove,
        canDecline = decision.showDecline,
        ownerName = if (decision.showDecline) null else ownerName,
        jobRef = job.jobRef,
        photoMediaIds = changeOrder.photoMediaIds,
        directPay = directPayOf(model, job, false),
    )
    // Photos load through loadChatPhoto, which fetches each media id's bytes with
    // changeOrderRouteMediaBytes.
    ChangeOrderScreen(
        ui,
        up,
        remember(model, changeOrder, onApproved) { { model.launchAction { model.decideChangeOrder(true, changeOrder, onApproved) } } },
        remember(model, changeOrder, onApproved) { { model.launchAction { model.decideChangeOrder(false, changeOrder, onApproved) } } },
        // Ask the technician on the job's private thread.
        onAskTech = remember(model, job, go) { { openJobConcern(model, job, go) } },
        contactBlocked = jobContactBlocked(model, job),
        loadPhoto = remember<suspend (PhotoNote) -> ByteArray?>(model) {
            { note: PhotoNote -> loadChatPhoto(note) { mediaId -> changeOrderRouteMediaBytes(model, mediaId) } }
        },
    )
}
