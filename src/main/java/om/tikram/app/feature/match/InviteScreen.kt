package om.tikram.app.feature.match

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * Waiting for offers: how many pros were asked and how they were chosen, the round's status line,
 * a round scheduled for later (with sending it now), the no-offers notice with asking again (now or
 * at another time), adding detail while the round is open, and cancelling the request.
 */
@Composable
fun InviteScreen(
    value: InviteUiState,
    onBack: () -> Unit,
    onShowSlots: () -> Unit,
    onCancel: () -> Unit,
    onAskAgain: () -> Unit,
    onAskAgainAt: (Int) -> Unit,
    onAddDetail: (() -> Unit)? = null,
    onSendNow: () -> Unit = {},
    cancellationControl: (@Composable () -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = { TikramAppBar(stringResource(R.string.p0_mti_waiting), onBack = onBack) },
        ) {
            if (value.showThread) {
                TikramCard {
                    value.sub?.let { TikramText(it, TikramType.titleMedium, color = c.ink) }
                    value.criteria.forEach { TikramText("✓ $it", TikramType.bodyMedium, color = c.ink2) }
                }
            }
            value.roundLine?.let { TikramText(it, TikramType.bodyMedium, color = c.ink) }
            value.requoteNotice?.let { TikramText(it, TikramType.bodyMedium, color = c.ink) }
            value.scheduled?.let { s ->
                TikramCard {
                    TikramText(s.label, TikramType.titleMedium, color = c.ink)
                    s.note?.let { TikramText(it, TikramType.bodyMedium, color = c.ink2) }
                    s.nowLabel?.let { PrimaryButton(it, onSendNow, enabled = !s.busy, loading = s.busy) }
                }
            }
            if (value.phase == InviteDisplayPhase.NoOffersNotice) {
                value.noOffers?.let { n ->
                    TikramCard {
                        TikramText(n.title, TikramType.titleMedium, color = c.ink)
                        TikramText(n.body, TikramType.bodyMedium, color = c.ink2)
                    }
                }
            }
            if (value.canAskAgain && value.showRoundActions) {
                PrimaryButton(stringResource(R.string.flow_offers_archived_cta), onAskAgain, enabled = !value.askingAgain, loading = value.askingAgain)
                val slots = value.otherSlots
                if (slots == null) {
                    GhostButton(stringResource(R.string.mti_other_time), onShowSlots)
                } else {
                    ChipRow { slots.forEachIndexed { i, label -> Chip(label, onClick = { onAskAgainAt(i) }) } }
                }
            }
            if (value.showRoundActions) onAddDetail?.let { TonalButton(stringResource(R.string.flow_offers_open_mic), it) }
            TikramText(value.privacy, TikramType.bodySmall, color = c.ink2)
            cancellationControl?.invoke()
            GhostButton(stringResource(R.string.mti_back_to_request), onCancel)
        }
        HomeIndicatorMock()
    }
}
