/*
 * Draws the reviews page for one Pro entirely from one ProReviewsUiState and holds no state of its
 * own; the filter, paging and navigation controls it wires report to the caller through callbacks.
 * A header band tinted by the Pro's category sits above a padded column whose body is picked by a
 * single when: the trade-empty message, then the no-reviews message, then the review list. The
 * screen loads nothing itself, so onMore and onFilter only take effect once the caller supplies a
 * new state and the page recomposes. onBackToOffer defaults to onBack, so a caller that passes one
 * exit gets the same behaviour from both back controls.
 */
package om.tikram.app.feature.match

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BandKind
import om.tikram.app.design.Band
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.categoryColors
import om.tikram.app.design.ink
import om.tikram.app.design.sectionTitle
import om.tikram.app.feature.concern.ReportConcernButton

/**
 * Reviews about a Pro. The header band shows the title, the job label, the hero
 * and the score strip; below it sit the filter chips, an empty state for a trade
 * without reviews (with an optional "show all" action), an empty state for a Pro
 * without reviews, or the translation note and the review cards with paging.
 */
@Composable
fun ProReviewsScreen(
    state: ProReviewsUiState,
    onBack: () -> Unit,
    onMore: () -> Unit,
    onFilter: (ReviewScope) -> Unit = {},
    onReport: (() -> Unit)? = null,
    /** Back to the offer this page opened over. */
    onBackToOffer: () -> Unit = onBack,
) {
    val colors = LocalTikramColors.current
    val h = state.header
    // The palette comes from h.category, and its accent colours the band, so the band tint follows
    // the Pro's category.
    val trade = categoryColors(colors, h.category)

    TikramScreen(true) {
        ScreenContent(
            horizontalPadding = 0.dp,
            topPadding = 0.dp,
            bottomPadding = 0.dp,
        ) {
            Band(
                kind = BandKind.Category,
                containerColor = trade.accent,
                topInset = true,
            ) {
                // App bar title, the job label, then hero and score strip.
                val appBarTitle =
                    if (h.firstName.isBlank()) {
                        // isBlank treats empty and whitespace-only names alike, so the generic
                        // title is used rather than formatting a blank name into mtr_title_of.
                        stringResource(R.string.mtr_title)
                    } else {
                        stringResource(R.string.mtr_title_of, h.firstName)
                    }
                // trailingDescription is null whenever jobLabel is null, because let runs only on
                // a non-null label.
                TikramAppBar(
                    title = appBarTitle,
                    modifier = Modifier.padding(start = 0.dp),
                    trailingDescription =
                        h.jobLabel?.let { stringResource(R.string.mtr_for_job, it) },
                    onBack = onBack,
                    onOverBand = true,
                )
                // The hero and the score strip read the same header. Their top paddings of 8 and
                // 16 dp stack them below the app bar inside the band.
                ProReviewsHero(header = h, modifier = Modifier.padding(top = 8.dp))
                ScoreStrip(header = h, modifier = Modifier.padding(top = 16.dp))
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Column also puts its 12 dp spacedBy gap after this spacer, so the first visible
                // child starts 4 + 12 = 16 dp below the band.
                Spacer(Modifier.height(4.dp))

                // When there are no chips, the if emits nothing, so no empty row and no extra 12
                // dp gap appear.
                if (state.chips.isNotEmpty()) {
                    ReviewFilterChips(chips = state.chips, onFilter = onFilter)
                }

                when {
                    // Branch order matters. emptyTrade is tested before rows.isEmpty(), so when
                    // both hold, the trade-specific message wins. Reordering them would show the
                    // Pro-wide empty text instead.
                    state.emptyTrade -> StateBlock(
                        kind = StateKind.Empty,
                        title = stringResource(R.string.mtr_empty_trade, h.tradeLabel),
                        body = null,
                        modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
                        action =
                            if (state.canShowAll) {
                                {
                                    // This resets the scope through the same onFilter the chips
                                    // use, so the caller handles both paths in one place.
                                    TonalButton(
                                        text = stringResource(R.string.mtr_show_all_work),
                                        onClick = { onFilter(ReviewScope.All) },
                                    )
                                }
                            } else {
                                // When canShowAll is false, the block gets no action at all.
                                null
                            },
                    )

                    // This branch is reached only when emptyTrade is false. The first name fills
                    // both the title and the body.
                    state.rows.isEmpty() -> StateBlock(
                        kind = StateKind.Empty,
                        title = stringResource(R.string.mtr_empty_title, h.firstName),
                        body = stringResource(R.string.mtr_empty_body, h.firstName),
                        modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
                    )

                    else -> {
                        TikramText(
                            text = stringResource(R.string.mtr_section),
                            style = TikramType.sectionTitle,
                            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                            color = colors.ink,
                        )

                        // The note and language name go through unchanged and sit between the
                        // section title and the first card.
                        TranslationLine(note = state.note, languageName = state.languageName)

                        // Cards follow the order of rows, one per row. The Column is not lazy, so
                        // every loaded row is composed, and each page from onMore lengthens it.
                        state.rows.forEach { ProReviewCard(row = it) }

                        // Loads the next page; disabled while a page is loading.
                        if (state.more) {
                            TonalButton(
                                text =
                                    stringResource(
                                        if (state.loadingMore) {
                                            // The label swaps to the loading text for as long as
                                            // loadingMore is true, and returns to mtr_more once
                                            // the caller clears the flag.
                                            R.string.mtr_loading_more
                                        } else {
                                            R.string.mtr_more
                                        },
                                    ),
                                onClick = onMore,
                                enabled = !state.loadingMore,
                            )
                        }
                    }
                }

                // Report control, shown only when a handler is given.
                if (onReport != null) ReportConcernButton(onClick = onReport)

                // Back to the offer this page opened over.
                GhostButton(
                    text = stringResource(R.string.mtr_back_offer),
                    onClick = onBackToOffer,
                    modifier = Modifier.padding(bottom = 16.dp),
                    leadingIcon = IconName.back,
                )
            }
        }
        // This sits inside TikramScreen but after ScreenContent, outside the padded column.
        HomeIndicatorMock()
    }
}
