/*
 * Builds the "Me" screen as one scrolling list: a heading with the role line and a notification
 * bell, a tappable role row, one card per work queue, and a bordered settings block. Everything
 * shown is read from the Hilt-provided view model's state flow. Every tap is passed outward
 * through the callbacks with the queue or row kind, so navigation stays with the caller.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.R
import om.tikram.app.design.DashedRule
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.lineSoft

/** A drillable queue plus a block of settings. */
@Composable
fun MeScreen(
    onOpenQueue: (QueueKind) -> Unit,
    onOpenRow: (MeRowKind) -> Unit,
    onChangeRole: () -> Unit,
    onBell: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: MeViewModel = hiltViewModel(),
) {
    // Collection stops while the lifecycle is below STARTED, and each new state recomposes the
    // whole list.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val c = LocalTikramColors.current

    // The 8dp spacing and 16dp padding apply between and around list items, not inside the
    // settings block.
    LazyColumn(
        modifier = modifier.fillMaxSize().background(c.page),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The bell's dot flag comes from state, so the indicator updates whenever the view model
        // emits.
        item {
            SectionHeading(
                title = stringResource(R.string.screen_me),
                subtitle = state.currentRoleLine,
                leading = { SquircleIcon(IconName.user, tintToken = TikramTint.Ink) },
                end = {
                    IconButton(
                        IconName.bell,
                        stringResource(R.string.mf_control_notifications),
                        onBell,
                        dot = state.bellDot,
                    )
                },
            )
        }
        // The "Change role" affordance sits next to the row that shows the
        // current role.
        item {
            // The role line shown in the heading subtitle is repeated here as the label. The whole
            // row, tagged for tests, is the click target for changing role.
            KvRow(
                label = state.currentRoleLine,
                value = stringResource(R.string.mr_change_role),
                modifier = Modifier
                    .testTag(Tags.ME_CHANGE_ROLE)
                    .fillMaxWidth()
                    .clickable(onClick = onChangeRole),
            )
        }

        // This label heads the queue cards that follow.
        item {
            Eyebrow(
                stringResource(R.string.mf_me_work),
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Each queue's kind is its list key, so kinds must be unique; LazyColumn rejects duplicate
        // keys at runtime. The key also keeps each card's item state attached to its queue when
        // the list reorders.
        items(state.queues, key = { it.kind }) { q ->
            Card(
                onClick = { onOpenQueue(q.kind) },
                modifier = Modifier.fillMaxWidth().testTag(Tags.meQueueRow(q.kind)),
            ) {
                // Queues flagged numeric get the rupee icon, and all others get the clock icon.
                // The content description joins title and value, for example "Pending: 3", so
                // screen readers hear both at once.
                KvRow(
                    leading = {
                        SquircleIcon(
                            if (q.numeric) TikramIcon.Rupee else TikramIcon.Clock,
                            tint = when (q.tint) {
                                // The `when` is used as a value, so it must cover every FeedTint;
                                // adding a new tint requires a new branch here.
                                FeedTint.WARN -> TikramTint.Warn
                                FeedTint.HOT -> TikramTint.Hot
                                FeedTint.OK -> TikramTint.Ok
                                FeedTint.INFO -> TikramTint.Info
                                FeedTint.NEUTRAL -> TikramTint.NeutralSquircle
                            },
                            fill = true,
                        )
                    },
                    label = stringResource(q.titleRes),
                    contentDescription = "${stringResource(q.titleRes)}: ${q.value}",
                    value = q.value,
                    trailing = { ChevronRight(tint = c.muted) },
                )
            }
        }

        // The settings label and its block share one list item.
        item {
            Eyebrow(
                stringResource(R.string.mf_me_settings),
                modifier = Modifier.padding(top = 4.dp),
            )
            // Receives the whole state but reads only its rows, and reports the tapped row's kind.
            MeSettingsRows(state = state, onRow = onOpenRow)
        }
    }
}

/** The settings rows in one rounded, bordered block, split by dashed rules. */
@Composable
private fun MeSettingsRows(
    state: MeUiState,
    onRow: (MeRowKind) -> Unit,
) {
    // The same colors are used for the fill and for the border, so the two stay in step with the
    // theme.
    val colors = LocalTikramColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(colors.card)
            .border(1.dp, colors.lineSoft, RoundedCornerShape(28.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows keep the order given by state.
        state.rows.forEachIndexed { index, row ->
            SettingsRow(
                row = row,
                onClick = { onRow(row.kind) },
            )
            // Rules go only between rows. With 3 rows, indices 0 and 1 draw a rule and index 2
            // does not. An empty list draws nothing, since lastIndex is −1.
            if (index != state.rows.lastIndex) {
                DashedRule(modifier = Modifier.padding(horizontal = 12.dp))
            }
        }
    }
}
