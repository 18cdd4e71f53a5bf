/*
 * Builds a full-screen state page for the roles feature from a few design-system parts. A
 * fixed-height top row holds a back button and a notifications bell, and the state block fills the
 * rest of the height. The caller's callbacks pass straight through to the row and the block. The
 * only change is that the block gets no back action while loading.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BackButton
import om.tikram.app.design.FitOrScrollColumn
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.statusBarInset

// Full-screen state layout: status bar inset, a back and bell row, and a
// vertically centred state block.
@Composable
fun LeadStateScreen(
    kind: StateKind,
    onBack: () -> Unit,
    onBell: () -> Unit,
    onRetry: (() -> Unit)?,
    onSwitchRole: () -> Unit,
    title: String? = null,
    body: String? = null,
) {
    TikramScreen {
        Column(Modifier.fillMaxSize()) {
            // Top spacer sized by statusBarInset() so the app bar starts below the status bar.
            Spacer(Modifier.height(statusBarInset()))
            Row(
                Modifier.fillMaxWidth().height(TikramSizes.appBar).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BackButton(onBack)
                // The weighted spacer takes all free width, pushing the bell to the far end of the
                // row.
                Spacer(Modifier.weight(1f))
                IconButton(IconName.bell, stringResource(R.string.mf_control_notifications), onBell)
            }
            // weight(1f) gives this column all height left after the inset spacer and the app bar
            // row.
            FitOrScrollColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Together with the matching spacer below, equal weights split spare height
                // evenly, keeping the block vertically centred.
                Spacer(Modifier.weight(1f))
                // onRetry is forwarded unchanged, so a null here reaches the block as null.
                LeadsStateBlock(
                    kind = kind,
                    title = title,
                    body = body,
                    onRetry = onRetry,
                    onSwitchRole = onSwitchRole,
                    // No back action while loading.
                    onBack = if (kind == StateKind.Loading) null else onBack,
                )
                Spacer(Modifier.weight(1f))
            }
        }
        // Emitted after the column inside TikramScreen, so it is the last child drawn.
        HomeIndicatorMock()
    }
}
