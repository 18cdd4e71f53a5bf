/*
 * Shows the pro's notifications as tappable cards in a lazy list, in the order the list arrives,
 * or an empty-state block when there are none. Each card passes its row id to onOpen. The screen
 * neither changes unread nor keeps any state, so a bold title goes regular only when the caller
 * supplies a list with that row's unread cleared.
 */
package om.tikram.app.feature.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.statusBarInset

/**
 * The pro's notification inbox: newest first as given, unread rows in bold; tapping a row opens
 * what it is about.
 */
@Composable
fun ProInboxScreen(
    notifications: List<ProInboxRowUi>,
    onBack: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    TikramScreen {
        Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
            TikramAppBar(stringResource(R.string.mf_control_notifications), onBack = onBack)
            // An empty list replaces the list with the empty-state block, and the app bar stays
            // above it.
            if (notifications.isEmpty()) {
                StateBlock(StateKind.Empty, title = stringResource(R.string.mf_state_empty_title))
            } else {
                // weight(1f) lets the list fill the height left below the app bar and scroll
                // within it.
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying items by id ties each card's item state to its notification as the
                    // list changes; LazyColumn throws on duplicate keys, so ids must be unique
                    // within the list.
                    items(notifications, key = { it.id }) { row ->
                        TikramCard(onClick = { onOpen(row.id) }) {
                            // Only the title reflects unread; the body line is always muted and
                            // small.
                            BodyText(row.title, bold = row.unread)
                            BodyText(row.body, muted = true, small = true)
                        }
                    }
                }
            }
        }
    }
}
