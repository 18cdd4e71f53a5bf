package om.tikram.app.flow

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
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.FitOrScrollColumn
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.statusBarInset

/**
 * A whole screen standing in for a flow screen's content: loading, offline or failed from
 * [remote], with a retry when [onRetry] is given; or, when [missing], the "nothing to show"
 * state with its [title] and [body] ([missingTitle], [missingBody]). [action] ([actions]) adds the
 * screen's own buttons; [back] adds the app bar.
 */
@Composable
fun StatusScreen(
    remote: Remote<*>,
    onRetry: (() -> Unit)?,
    missing: Boolean = false,
    actions: (@Composable () -> Unit)? = null,
    missingTitle: String? = null,
    missingBody: String? = null,
    back: (() -> Unit)? = null,
    action: (@Composable () -> Unit)? = actions,
    title: String? = missingTitle,
    body: String? = missingBody,
) {
    TikramScreen {
        val bar = if (back != null) statusBarInset() + TikramSizes.appBar else 0.dp
        FitOrScrollColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, bar, 16.dp, bar),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            when {
                missing -> StateBlock(StateKind.Empty, title = title, body = body, actions = action)
                // Offline is checked first: both branches match a failure.
                remote is Remote.Failed && isOffline(remote.error) -> StateBlock(
                    StateKind.Offline,
                    title = stringResource(R.string.mf_state_offline_title),
                    body = stringResource(R.string.mf_state_offline_body),
                    onAction = onRetry,
                    actions = action,
                )
                remote is Remote.Failed -> StateBlock(
                    StateKind.Error,
                    title = stringResource(R.string.mf_state_error_title),
                    body = stringResource(R.string.mf_state_error_body),
                    onAction = onRetry,
                    actions = action,
                )
                else -> StateBlock(
                    StateKind.Loading,
                    title = stringResource(R.string.mf_state_loading_title),
                    actions = action,
                )
            }
            Spacer(Modifier.weight(1f))
        }
        back?.let { TikramAppBar(null, Modifier.padding(top = statusBarInset()), onBack = it) }
    }
}
