/*
 * Lays out the diagnosis screen. DiagnosisScreenContent puts the screen into ScreenContent with
 * the app bar from DiagnosisScreenAppBar, the action slot and the shared scroll state, then
 * overlays HomeIndicatorMock. DiagnosisScreenSections picks the layout from the two flags. The
 * four section slots are passed through unchanged, so the caller decides what each one shows.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.AppBarPill
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.statusBarInset

// The diagnosis screen's content: the scaffold, the app bar and the section layout
// for tablet, medium and compact widths.
@Composable
private fun BoxScope.DiagnosisScreenContent(
    state: DiagnosisUiState,
    historyScroll: ScrollState,
    screenActions: @Composable ColumnScope.() -> Unit,
    onBack: () -> Unit,
    tabletJobSpec: Boolean,
    mediumJobSpec: Boolean,
    diagnosisAndQuote: @Composable ColumnScope.() -> Unit,
    choicesContent: @Composable ColumnScope.() -> Unit,
    whereContent: @Composable ColumnScope.() -> Unit,
    remainingContent: @Composable ColumnScope.() -> Unit,
) {
    // Horizontal and top padding are zero here because the medium and compact branches below add
    // their own 16 dp side padding.
    ScreenContent(
        statusBarInset = statusBarInset(),
        horizontalPadding = 0.dp,
        topPadding = 0.dp,
        appBar = { DiagnosisScreenAppBar(state = state, onBack = onBack) },
        contentSpacing = 6.dp,
        actions = screenActions,
        scrollState = historyScroll,
    ) {
        DiagnosisScreenSections(
            tabletJobSpec = tabletJobSpec,
            mediumJobSpec = mediumJobSpec,
            diagnosisAndQuote = diagnosisAndQuote,
            choicesContent = choicesContent,
            whereContent = whereContent,
            remainingContent = remainingContent,
        )
    }
    // This comes after ScreenContent in the same Box, so it is drawn on top of the screen content.
    HomeIndicatorMock()
}

/**
 * The trailing ready pill appears only while state.ready is true; otherwise the trailing slot
 * stays empty.
 */
@Composable
private fun ColumnScope.DiagnosisScreenAppBar(
    state: DiagnosisUiState,
    onBack: () -> Unit,
) {
    TikramAppBar(
        title = stringResource(R.string.akx_title),
        subtitle = stringResource(R.string.akx_sub),
        onBack = onBack,
        trailing = {
            if (state.ready) {
                AppBarPill(
                    text = stringResource(R.string.akx_ready),
                    iconName = IconName.check,
                    strong = true,
                )
            }
        },
    )
}

/**
 * The flags are checked in order, so tabletJobSpec wins when both are true, and the compact column
 * is used only when neither is set.
 */
@Composable
private fun ColumnScope.DiagnosisScreenSections(
    tabletJobSpec: Boolean,
    mediumJobSpec: Boolean,
    diagnosisAndQuote: @Composable ColumnScope.() -> Unit,
    choicesContent: @Composable ColumnScope.() -> Unit,
    whereContent: @Composable ColumnScope.() -> Unit,
    remainingContent: @Composable ColumnScope.() -> Unit,
) {
    if (tabletJobSpec) {
        // In the tablet layout, all four slots go to diagnosisScreenBoxContent, which arranges
        // them. The arguments are named, so their order here has no effect.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            diagnosisScreenBoxContent(
                whereContent = whereContent,
                remainingContent = remainingContent,
                diagnosisAndQuote = diagnosisAndQuote,
                choicesContent = choicesContent,
            )
        }
    } else if (mediumJobSpec) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The column grows to at most 600 dp and is centred. For example, at 900 dp of
            // available width it is 600 dp wide with 150 dp on each side, and the 16 dp padding
            // leaves 568 dp for content.
            Column(
                modifier = Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 16.dp)
                    .testTag("job-spec-medium-column"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The slots come in the same order as in the compact branch, so a change to the
                // order has to be made in both places.
                diagnosisAndQuote()
                choicesContent()
                whereContent()
                remainingContent()
            }
        }
    } else {
        // In the compact layout there is no width cap. The column fills the width, keeps 16 dp
        // side padding and puts 12 dp between slots.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            diagnosisAndQuote()
            choicesContent()
            whereContent()
            remainingContent()
        }
    }
}
