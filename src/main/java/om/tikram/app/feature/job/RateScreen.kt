/*
 * Collects a rating from RateUiState and reports each change through its callback, keeping no
 * state of its own: stars, whether it works, an optional tip, a private comment and a public
 * review. Every control shows the value from the state, so a tap shows up only after the caller
 * updates the state. The send button stays disabled until at least one star is set, and again
 * while sending.
 */
package om.tikram.app.feature.job

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.Field
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.statusBarInset
import om.tikram.app.feature.concern.ReportConcernButton

/**
 * Rating the visit: stars for the pro, whether it works, a tip among the suggestions, a note for
 * us and a public review; the send waits for a star.
 */
@Composable
fun RateScreen(
    state: RateUiState,
    onBack: () -> Unit,
    onStars: (Int) -> Unit,
    onWorks: (Boolean) -> Unit,
    onTip: (Int?) -> Unit,
    onComment: (String) -> Unit,
    onSend: () -> Unit,
    onPublic: (String) -> Unit = {},
    onConcern: () -> Unit = {},
    contactBlocked: Boolean = false,
) {
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = { TikramAppBar(stringResource(R.string.jbr_title), onBack = onBack) },
        ) {
            VisitTechCard(state.tech)
            TikramText(stringResource(R.string.jbr_stars, state.tech.firstName), TikramType.titleMedium)
            // Five chips are drawn, and every chip up to `techStars` is selected. With `techStars`
            // at 3, chips 1–3 are selected and 4–5 are plain; at 0, none is. A tap sends that
            // chip's number.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (1..5).forEach { n ->
                    Chip("$n★", style = if (n <= state.techStars) ChipStyle.Selected else ChipStyle.Plain, icon = null, onClick = { onStars(n) })
                }
            }
            TikramText(stringResource(R.string.jbr_works), TikramType.titleMedium)
            ChipRow {
                // The two chips mirror `resultWorks`, so exactly one of them is always selected.
                Chip(stringResource(R.string.jbr_works_yes), style = if (state.resultWorks) ChipStyle.Selected else ChipStyle.Plain, onClick = { onWorks(true) })
                Chip(stringResource(R.string.jbr_works_no), style = if (!state.resultWorks) ChipStyle.Selected else ChipStyle.Plain, onClick = { onWorks(false) })
            }
            // With no suggested tips, the whole tip section, heading included, is hidden.
            // `tipIndex` is matched against each tip's position in the list.
            if (state.tips.isNotEmpty()) {
                TikramText(stringResource(R.string.jbr_tip, state.tech.firstName), TikramType.titleMedium)
                ChipRow {
                    state.tips.forEachIndexed { i, tip ->
                        // A second tap on the chosen tip takes it back.
                        Chip(tip, style = if (state.tipIndex == i) ChipStyle.Selected else ChipStyle.Plain, onClick = { onTip(if (state.tipIndex == i) null else i) })
                    }
                }
            }
            // The private comment and the public review are separate fields with separate
            // callbacks. The public one's default ignores input.
            Field(stringResource(R.string.jbr_comment), state.comment, onComment, multiline = true)
            Field(stringResource(R.string.jbr_public), state.publicReview, onPublic, multiline = true)
            state.directPay?.let { DirectPayStrip(it) }
            // Sending needs `techStars` above 0 and no send already running. While sending, the
            // button is disabled and shows as loading.
            PrimaryButton(stringResource(R.string.jbr_cta), onSend, enabled = state.techStars > 0 && !state.sending, loading = state.sending)
            // The concern button is hidden when contact is blocked.
            if (!contactBlocked) ReportConcernButton(onConcern)
        }
        HomeIndicatorMock()
    }
}
