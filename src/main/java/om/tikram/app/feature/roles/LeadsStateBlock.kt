/*
 * Builds a state panel by resolving a default title and body from string resources keyed on
 * StateKind, letting caller-supplied text override either, and handing both to StateBlock. For
 * every kind except Loading it also passes an action column whose buttons depend on which
 * callbacks are non-null.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.GhostButton
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind

// Picks the heading, body and action buttons for a loading, error, offline
// or empty state.
@Composable
fun LeadsStateBlock(
  kind: StateKind,
  onRetry: (() -> Unit)?,
  onSwitchRole: () -> Unit,
  title: String? = null,
  body: String? = null,
  onBack: (() -> Unit)? = null,
) {
  // This when has no else, so a new StateKind value fails to compile here until it gets a title
  // resource.
  val heading = title ?: stringResource(
    when (kind) {
      StateKind.Loading -> R.string.mf_state_loading_title
      StateKind.Empty -> R.string.mf_state_empty_title
      StateKind.Error -> R.string.mf_state_error_title
      StateKind.Offline -> R.string.mf_state_offline_title
    },
  )
  // Empty and Loading have no default body, so StateBlock receives null unless the caller passes
  // one.
  val text = body ?: when (kind) {
    StateKind.Error -> stringResource(R.string.mf_state_error_body)
    StateKind.Offline -> stringResource(R.string.mf_state_offline_body)
    else -> null
  }
  StateBlock(
    kind = kind,
    title = heading,
    body = text,
    actions = if (kind != StateKind.Loading) {
      {
        Column(
          verticalArrangement = Arrangement.spacedBy(4.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // Buttons stack as retry, switch role, then back; only switch role is unconditional.
          if (onRetry != null) GhostButton(stringResource(R.string.mf_retry), onRetry)
          GhostButton(stringResource(R.string.rn_switch_role), onSwitchRole)
          if (onBack != null) {
            GhostButton(stringResource(R.string.rl_back_to_leads), onBack)
          }
        }
      }
    } else {
      null
    },
  )
}
