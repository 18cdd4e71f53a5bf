package om.tikram.app.feature.match

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.OfferCard
import om.tikram.app.design.OfferStatus
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset
import om.tikram.app.feature.ask.HistoryScrollMemory
import om.tikram.app.flow.offerStatusLabel

/**
 * The offers of an invite round, to compare: how many pros answered of those asked and until when,
 * the recommended offer and why, then every offer (open one, its pro's reviews, pick it); the
 * conversation so far folds above, the offers of an earlier round below. More detail can be added
 * while the round is open, and the request cancelled.
 */
@Composable
internal fun OffersScreen(
    state: OffersUiState,
    back: () -> Unit,
    pickOffer: (String) -> Unit,
    pickCurrent: () -> Unit,
    viewTechnician: (String) -> Unit,
    pickSlot: (String) -> Unit,
    reviewsAction: (String) -> Unit,
    openHistory: () -> Unit,
    historyScroll: HistoryScrollMemory,
    onAddDetail: (() -> Unit)? = null,
    jobCancellation: (@Composable () -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    val pickLabel = stringResource(R.string.mto_pick)
    var historyOpen by rememberSaveable { mutableStateOf(false) }
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = { TikramAppBar(stringResource(R.string.flow_route_offers), onBack = back) },
        ) {
            TikramText(stringResource(R.string.mti_answered, state.answered, state.of), TikramType.titleMedium, color = c.ink)
            TikramText(
                when {
                    state.roundClosed -> stringResource(R.string.p0_mti_closed)
                    state.closesInMin != null -> stringResource(R.string.p0_mti_closes, state.closesInMin.toString())
                    else -> stringResource(R.string.p0_mti_still)
                },
                TikramType.bodyMedium,
                color = c.ink2,
            )
            state.requoteNotice?.let { TikramText(it, TikramType.bodyMedium, color = c.ink) }
            if (state.history.isNotEmpty()) {
                GhostButton(stringResource(R.string.mti_history), { historyOpen = !historyOpen; if (historyOpen) openHistory() })
                if (historyOpen) OffersHistory(state, historyScroll, pickSlot, viewTechnician, pickLabel)
            }
            if (state.offers.isEmpty()) TikramText(stringResource(R.string.p0_mti_none), TikramType.bodyMedium, color = c.ink2)
            state.recommendation?.let { TikramText(it, TikramType.bodyMedium, color = c.ink2) }
            state.offers.forEach { offer ->
                OfferCard(
                    offer,
                    onOpen = { pickOffer(offer.id) },
                    pickLabel = pickLabel,
                    statusLabel = offerStatusLabel(offer.status),
                    onRating = { viewTechnician(offer.id) },
                )
                if (!state.roundClosed && offer.status == OfferStatus.Accepts && !offer.pick) {
                    ChipRow { Chip(pickLabel, style = ChipStyle.Plain, onClick = { pickSlot(offer.id) }) }
                }
            }
            state.pickName?.takeIf { !state.roundClosed }?.let {
                PrimaryButton(stringResource(R.string.mti_pick_named, it), pickCurrent)
            }
            onAddDetail?.let { GhostButton(stringResource(R.string.flow_offers_open_mic), it) }
            if (state.earlierOffers.isNotEmpty()) {
                TikramText(stringResource(R.string.mti_earlier), TikramType.titleMedium, color = c.ink)
                state.earlierOffers.forEach { OfferCard(it, pickLabel = pickLabel, statusLabel = offerStatusLabel(it.status)) }
            }
            jobCancellation?.invoke()
        }
        HomeIndicatorMock()
    }
}

/**
 * The conversation so far, in order; a line that marks a round event shows its offer, which can be
 * picked, and its pro's reviews. Where it was scrolled is kept under [OffersUiState.historyKey].
 */
@Composable
private fun OffersHistory(
    state: OffersUiState,
    historyScroll: HistoryScrollMemory,
    pickSlot: (String) -> Unit,
    viewTechnician: (String) -> Unit,
    pickLabel: String,
) {
    val c = LocalTikramColors.current
    val key = state.historyKey
    val scroll = rememberLazyListState(key?.let { historyScroll.get(it)?.offset } ?: state.history.lastIndex.coerceAtLeast(0))
    DisposableEffect(key) {
        onDispose { key?.let { historyScroll.put(it, HistoryScrollMemory.Spot(scroll.firstVisibleItemIndex, !scroll.canScrollForward)) } }
    }
    LazyColumn(Modifier.heightIn(max = 320.dp), state = scroll, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(state.history) { line ->
            TikramText(line.text, TikramType.bodyMedium, color = if (line.me) c.ink else c.ink2)
            line.round?.offer?.let { offer ->
                OfferCard(
                    offer,
                    onOpen = if (line.round.opens) ({ pickSlot(offer.id) }) else null,
                    pickLabel = pickLabel,
                    statusLabel = line.round.statusLabel,
                    onRating = { viewTechnician(offer.id) },
                )
            }
        }
    }
}
