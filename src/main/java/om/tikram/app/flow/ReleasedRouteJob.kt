/*
 * Turns a job and its payment intent into the released-job screen. It reads the intent's value
 * once, derives the release flag, the hold-until date and day, and an amount from it, then
 * combines these with job fields into a ReleasedUiState for ReleasedScreen, along with the back,
 * open-concern and contact-blocked inputs.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.TimelineItem
import om.tikram.app.design.TimelineState
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.job.ReleasedScreen
import om.tikram.app.feature.job.ReleasedUiState

// Builds the released-job screen state from the job and its payment intent and wires the open-concern action.
@Composable
internal fun releasedRouteJob(
    intentRemote: Remote<PaymentIntent>,
    model: FlowModel,
    back: () -> Unit,
    goTo: (String) -> Unit,
    job: Job,
) {
    // When valueOrNull is null, released is false and amount is null.
    val intent = intentRemote.valueOrNull
    // Only the exact status "released" marks the third timeline step Done; any other status, or no
    // intent, leaves it at Now.
    val released = intent?.status == "released"
    val heldDate = muscatDate(intent?.holdUntilOn, model.language)
    val heldDay = muscatDay(intent?.holdUntilOn, model.language)
    // The captured amount wins over the authorised one; for example, captured null and authorised
    // 5000 gives 5000.
    val amount = intent?.capturedBaisa ?: intent?.authorisedBaisa

    // The amount reaches formatOmr as null when household access hides prices, and a blank
    // warranty date is shown as an em dash.
    ReleasedScreen(
        state = ReleasedUiState(
            date = heldDay,
            amount = formatOmr(if (model.currentHouseholdAccess().showPrices) amount else null),
            payee = job.merchantName ?: "",
            releasedAt = heldDate,
            timeline = listOf(
                TimelineItem(stringResource(R.string.jbl_tl1), windowLabel(job.window), TimelineState.Done),
                TimelineItem(stringResource(R.string.jbl_tl2), stringResource(R.string.jbl_tl2S), TimelineState.Done),
                TimelineItem(stringResource(R.string.jbl_tl3), heldDate, if (released) TimelineState.Done else TimelineState.Now),
            ),
            guaranteeUntil = muscatDate(job.warrantyUntil, model.language).ifBlank { "\u2014" },
            false,
            false,
            jobRef = job.jobRef,
            directPay = directPayOf(model, job),
        ),
        onBack = back,
        onOpenConcern = { openJobConcern(model, job, goTo) },
        contactBlocked = jobContactBlocked(model, job),
    )
}
