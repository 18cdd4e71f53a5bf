/*
 * Renders the placeholder screen for a role surface that is still loading or has failed, plus a
 * helper that turns a household's first home into a counts line. RoleStatus picks one of three
 * StateBlock variants from the Remote value and gives every variant the same action column. The
 * buttons call back into FlowModel to retry or open the role switcher, and into an optional
 * profile handler. The back bar and the top and bottom padding reserved for it appear only when
 * onBack is given.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.Household
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.FitOrScrollColumn
import om.tikram.app.design.statusBarInset

/** Counts line built from the first home's ac, tank and heater counts. */
@Composable
internal fun baytiLine(h: Household?, lang: String): String? {
    // A null household, null homes or an empty home list all return null, so callers show no line
    // at all rather than a line of zeros.
    val home = h?.homes?.firstOrNull() ?: return null
    val counts = stringResource(R.string.flow_bayti_counts)
    // A missing key counts as zero, so a home with only "ac" set still formats with tank and
    // heater at 0.
    val ac = home.counts["ac"]?.toInt() ?: 0
    val tank = home.counts["tank"]?.toInt() ?: 0
    val heater = home.counts["heater"]?.toInt() ?: 0
    return formatLandingCounts(counts, ac, tank, heater, lang)
}

/**
 * Shared status screen for a role-surface load. Shows the offline variant when
 * the failure is offline, the error variant for other failures and a loading
 * state otherwise; retry and the role switcher are always offered.
 */
@Composable
fun RoleStatus(
    model: FlowModel,
    remote: Remote<*>,
    onBack: (() -> Unit)? = null,
    onMe: (() -> Unit)? = null,
) {
    // A local composable, so all three state variants render identical buttons wired to the same
    // handlers.
    @Composable
    fun actions() {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            GhostButton(stringResource(R.string.mf_retry), { model.retry() })
            // Profile entry, only when a handler is given.
            if (onMe != null) {
                GhostButton(stringResource(R.string.mf_nav_me), onMe, icon = IconName.user)
            }
            // Opens the role switcher.
            GhostButton(
                stringResource(R.string.rn_switch_role),
                { model.switcherOpen = true },
                icon = IconName.user,
            )
        }
    }

    TikramScreen {
        // Leave room for the app bar only when it is shown.
        val bar = if (onBack != null) statusBarInset() + TikramSizes.appBar else 0.dp
        // The bottom padding mirrors the top, so the block stays centred; with no back handler
        // both are zero.
        FitOrScrollColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, bar, 16.dp, bar),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Equal-weight spacers above and below split any spare height, centring the state
            // block.
            Spacer(Modifier.weight(1f))
            // Offline is checked before the general failure branch, so an offline failure never
            // shows the error variant; any remote that is not Failed, success included, falls
            // through to the loading variant.
            if (remote is Remote.Failed && isOffline(remote.error)) {
                StateBlock(
                    kind = StateKind.Offline,
                    title = stringResource(R.string.mf_state_offline_title),
                    body = stringResource(R.string.mf_state_offline_body),
                    actions = { actions() },
                )
            } else if (remote is Remote.Failed) {
                StateBlock(
                    kind = StateKind.Error,
                    title = stringResource(R.string.mf_state_error_title),
                    body = stringResource(R.string.mf_state_error_body),
                    actions = { actions() },
                )
            } else {
                StateBlock(
                    kind = StateKind.Loading,
                    title = stringResource(R.string.mf_state_loading_title),
                    body = null,
                    actions = { actions() },
                )
            }
            Spacer(Modifier.weight(1f))
        }
        // Offset by the same status-bar inset that is counted in the reserved top padding.
        onBack?.let { TikramAppBar(null, Modifier.padding(top = statusBarInset()), onBack = it) }
    }
}
