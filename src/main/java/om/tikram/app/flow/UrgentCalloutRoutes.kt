/*
 * Builds the confirm and wait screens of the urgent callout from a FlowModel, turning its
 * urgentHazard, urgentDanger, price and ETA into UI state. The confirm route moves on to the
 * "ak-urgent-wait" route through replace, either after asking or after a successful confirm. The
 * wait route only confirms in place. Both routes offer a call button that starts the emergency
 * dial intent.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.emergencyStringResource
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.ask.UrgentCalloutConfirmScreen
import om.tikram.app.feature.ask.UrgentCalloutWaitScreen
import om.tikram.app.feature.ask.UrgentConfirmUi
import om.tikram.app.feature.ask.UrgentWaitUi

/**
 * Hands the emergency dial intent built for this context to ExternalLaunch.start.
 */
private fun Context.dial9999() = ExternalLaunch.start(this, ExternalLaunch.emergencyDialIntent(this))

/**
 * Maps the danger key to its confirm text; any key other than "gas" or "water" falls back to the
 * sparks text.
 */
@Composable
private fun hazardLine(danger: String): String = when (danger) {
    "gas" -> stringResource(R.string.uc_confirm_gas)
    "water" -> stringResource(R.string.uc_confirm_water)
    else -> stringResource(R.string.uc_confirm_sparks)
}

// Confirm step of the urgent callout.
@Composable
fun UrgentCalloutRoute(
    model: FlowModel,
    back: () -> Unit,
    replace: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val baisa = model.urgentPriceBaisa
    // A non-null urgentHazard counts as confirmed; without it the hazard line shows the closed
    // text, and confirming stays disabled, as it also does while the price is null.
    val confirmed = model.urgentHazard != null
    UrgentCalloutConfirmScreen(
        state = UrgentConfirmUi(
            hazard = if (confirmed) hazardLine(model.urgentDanger)
            else emergencyStringResource(R.string.uc_wait_closed),
            disclaimer = emergencyStringResource(R.string.uc_disclaimer),
            price = baisa?.let { formatOmr(it) },
            canConfirm = confirmed && baisa != null,
        ),
        onBack = back,
        onCall = remember(ctx) { { ctx.dial9999() } },
        onAsk = remember(model, replace) {
            {
                // Checked again on each click, because the remembered lambda reads the model when
                // it runs, not when it was composed.
                if (model.urgentHazard != null) {
                    model.askUrgentCallout()
                    replace("ak-urgent-wait")
                }
            }
        },
        // Only advance to the wait screen when the confirmation succeeded.
        onConfirm = remember(model, replace) {
            { if (model.confirmUrgentCallout()) replace("ak-urgent-wait") }
        },
    )
}

// Wait step of the urgent callout.
@Composable
fun UrgentCalloutWaitRoute(model: FlowModel, back: () -> Unit) {
    val ctx = LocalContext.current
    val baisa = model.urgentPriceBaisa
    UrgentCalloutWaitScreen(
        state = UrgentWaitUi(
            hazard = hazardLine(model.urgentDanger),
            disclaimer = emergencyStringResource(R.string.uc_disclaimer),
            eta = model.urgentEtaMin?.takeIf { it >= 0 }?.let { stringResource(R.string.uc_wait_eta, it) },
            price = baisa?.let { formatOmr(it) },
            canConfirm = model.urgentHazard != null && baisa != null,
            confirmed = model.urgentConfirmed,
            open = model.urgentHazard != null,
        ),
        onBack = back,
        onCall = remember(ctx) { { ctx.dial9999() } },
        onConfirm = remember(model) { { model.confirmUrgentCallout() } },
    )
}
