package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.PriceCard
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.GhostButton
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind

private fun kashifRouteBookableLambda(model: FlowModel, spec: JobSpec, bookable: PriceCard, go: (String) -> Unit) {
    if (model.locationReadyFor(spec, bookable.jobSpecVersion, false)) {
        // The round is pinned to the card's jobSpecVersion; navigation waits for the callback
        // instead of happening immediately.
        model.startRound(spec.id, bookable.id, bookable.jobSpecVersion) { go("mt-invite") }
    } else {
        model.refreshAndRevealFinalJobLocation(spec.id, true)
    }
}

private fun kashifRouteFeeLambda(fee: Long?, kashifLocationReady: Boolean, model: FlowModel, spec: JobSpec, card: PriceCard, go: (String) -> Unit) {
    // A missing fee takes the same refresh path as an unready location.
    if (fee != null && kashifLocationReady) {
        model.startKashifInviteRound(PayTarget.ForKashif(spec.id, card), { go("mt-invite") })
    } else {
        model.refreshAndRevealFinalJobLocation(spec.id, true)
    }
}

/** Full-screen holding state while the job spec and price cards load. A blocking
 *  failure shows its status with retry; once both are ready (or [arrived] is set)
 *  without a job to show, a forward action is offered instead of retry. */
@Composable
fun AskHolding(specRemote: Remote<*>, cards: Remote<*>, onRetry: () -> Unit, onForward: () -> Unit, arrived: Boolean = false) {
    // Checked first, so a blocking failure shows retry even when arrived is set.
    val missing = blockingFailure(specRemote, cards)
    val title = stringResource(R.string.p0_missing_title)
    val body = stringResource(R.string.p0_ask_missing_body)
    val forward = stringResource(R.string.rn_me_help_sub)
    when {
        missing != null -> StatusScreen(missing, onRetry)
        // && binds tighter than ||, so arrived alone is enough to offer the forward action even
        // while either remote is still loading.
        arrived || specRemote is Remote.Ready && cards is Remote.Ready -> StatusScreen(
            Remote.Loading,
            null,
            true,
            { GhostButton(forward, onForward) },
            title,
            body,
        )
        else -> StatusScreen(Remote.Loading, onRetry)
    }
}

/** Inline variant of [AskHolding]: the same decision rendered as state blocks
 *  inside the surrounding frame instead of swapping the whole screen. Offline
 *  failures get their own block; both failure blocks offer retry. */
@Composable
fun InlineAskHolding(specRemote: Remote<*>, cards: Remote<*>,
                     onRetry: () -> Unit, onForward: () -> Unit) {
    val missing = blockingFailure(specRemote, cards)
    // A non-null result that is not Remote.Failed gets no failure block here, unlike AskHolding,
    // and falls through to the later branches.
    val err = missing as? Remote.Failed
    val retry: @Composable () -> Unit = { GhostButton(stringResource(R.string.mf_retry), onRetry) }
    when {
        // Must precede the generic error branch, which matches every Failed.
        err != null && isOffline(err.error) -> StateBlock(
            StateKind.Offline, stringResource(R.string.mf_state_offline_title),
            stringResource(R.string.mf_state_offline_body),
            action = retry,
        )
        err != null -> StateBlock(
            StateKind.Error, stringResource(R.string.mf_state_error_title),
            stringResource(R.string.mf_state_error_body),
            action = retry,
        )
        // There is no arrived flag here, so only two Ready remotes offer the forward action.
        specRemote is Remote.Ready && cards is Remote.Ready -> StateBlock(
            StateKind.Empty, stringResource(R.string.p0_missing_title),
            stringResource(R.string.p0_ask_missing_body),
            action = { GhostButton(stringResource(R.string.rn_me_help_sub), onForward) },
        )
        else -> StateBlock(StateKind.Loading, stringResource(R.string.mf_state_loading_title), null)
    }
}
