/*
 * Holds composable lambdas as fields of objects, built once, so job screens reuse the same
 * instances; each looks up its text from string resources when it is composed.
 */
package om.tikram.app.feature.job

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.BigPill
import om.tikram.app.design.IconName
import om.tikram.app.design.PillKind
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind

/** Shared composable lambdas used by the job screens. */
internal object ComposableSingletons {
    /**
     * Short guarantee pill in the Ok style with a shield icon.
     */
    val guarShortPill: @Composable () -> Unit = { BigPill(stringResource(R.string.jbc_guar_short), kind = PillKind.Ok, icon = IconName.shield) }

    /**
     * Loading and empty-past blocks for the jobs screen.
     */
    object JobsScreenKt {
        val loadingStateBlock: @Composable () -> Unit = { StateBlock(StateKind.Loading, stringResource(R.string.mf_state_loading_title), null) }
        val emptyPastStateBlock: @Composable () -> Unit = { StateBlock(StateKind.Empty, stringResource(R.string.jobs_past_empty), null) }
    }
}
