package om.tikram.app.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind

/** The card body My Home shows while the household has no place saved. */
@Composable
internal fun EmptyState() {
    StateBlock(
        kind = StateKind.Empty,
        title = stringResource(R.string.mf_state_empty_title),
        body = stringResource(R.string.pl_me_none),
    )
}
