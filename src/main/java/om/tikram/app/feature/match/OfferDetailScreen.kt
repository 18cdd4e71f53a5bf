package om.tikram.app.feature.match

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Avatar
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.WhyList
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * One offer: the pro (name, company, rating, checks) with a way to the profile and the reviews,
 * why this pro, the time, the price and its notes, the offer's own notes and validity, the other
 * offers, and the pay action, which an expired or unpriced offer can't take.
 */
@Composable
fun OfferDetailScreen(
    state: OfferDetailUiState,
    onBack: () -> Unit,
    onPay: () -> Unit,
    onWhy: () -> Unit,
    onOpenReviews: () -> Unit,
    onOpenPro: () -> Unit,
) {
    val c = LocalTikramColors.current
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = { TikramAppBar(state.category.ifBlank { state.firstName }, onBack = onBack) },
        ) {
            TikramCard(onClick = onOpenPro) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Avatar(state.avatar, label = state.name)
                    Column {
                        TikramText(state.name, TikramType.titleMedium, color = c.ink)
                        if (state.company.isNotBlank()) TikramText(state.company, TikramType.bodySmall, color = c.ink2)
                    }
                }
            }
            ChipRow {
                if (state.star.isNotBlank()) Chip(state.star, icon = IconName.star, onClick = onOpenReviews)
                if (state.idVerified) Chip(stringResource(R.string.mtd_id_verified), icon = IconName.check)
                if (state.insured) Chip(stringResource(R.string.mtd_insured), icon = IconName.check)
            }
            if (state.why.isNotEmpty()) WhyList(state.why)
            TikramCard {
                TikramText(state.slot, TikramType.titleMedium, color = c.ink)
                if (state.slotSub.isNotBlank()) TikramText(state.slotSub, TikramType.bodySmall, color = c.ink2)
                TikramText(state.price, TikramType.titleMedium, color = c.ink)
                if (state.priceSub.isNotBlank()) TikramText(state.priceSub, TikramType.bodySmall, color = c.ink2)
                listOfNotNull(state.diagnosisLine, state.visitOnlyLine, state.guarantee, state.licence)
                    .forEach { TikramText(it, TikramType.bodySmall, color = c.ink2) }
                state.sameVisit.forEach { (label, amount) -> TikramText("$label · $amount", TikramType.bodySmall, color = c.ink2) }
                state.sameVisitFee?.let { TikramText(it, TikramType.bodySmall, color = c.ink2) }
            }
            state.note?.takeIf { it.isNotBlank() }?.let { TikramText(it, TikramType.bodyMedium, color = c.ink) }
            state.validity?.let { TikramText(it, TikramType.bodySmall, color = if (state.endsSoon) c.ink else c.ink2) }
            if (state.otherOffers > 0) {
                GhostButton(
                    if (state.otherOffers == 1) stringResource(R.string.mtd_others, 1)
                    else stringResource(R.string.mtd_others_many, state.otherOffers),
                    onWhy,
                )
            }
            PrimaryButton(stringResource(R.string.pay_cta, state.price), onPay, enabled = state.canAccept && !state.expired)
        }
        HomeIndicatorMock()
    }
}
