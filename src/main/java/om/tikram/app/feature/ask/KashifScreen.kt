/*
 * Renders the inspection screen for Kashif from a single KashifUiState, with an app bar, a reason
 * line, a compact hypothesis meter and a card showing the inspector's avatar, kit, slot and fee.
 * The canBook flag drives two parts together: it chooses the bottom action and decides whether the
 * no-fee note appears. How the slot and fee are laid out depends on isLargeFont(). They are
 * stacked in a column for large fonts and placed side by side otherwise. An optional finalLocation
 * slot is drawn after the closing line, and HomeIndicatorMock is drawn after the whole
 * ScreenContent.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.AvatarKind
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.BigPill
import om.tikram.app.design.Avatar
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.HypothesisMeter
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PillKind
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramLine
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.bidiIsolate
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.isLargeFont
import om.tikram.app.design.statusBarInset

/**
 * onPerson defaults to a no-op, so the keep-describing button does nothing unless the caller
 * passes a handler. A null finalLocation adds nothing below the closing line.
 */
@Composable
fun KashifScreen(
    state: KashifUiState,
    onBack: () -> Unit,
    onBook: () -> Unit,
    onPerson: () -> Unit = {},
    finalLocation: (@Composable () -> Unit)? = null,
) {
    // Colours are read once per composition and reused for the card accent and the ink and ink2
    // text colours below.
    val c = LocalTikramColors.current
    TikramScreen {
        // ScreenContent gets zero horizontal and bottom padding, so the inner Column supplies its
        // own 16dp side padding. The bars get no side padding from here.
        ScreenContent(
            topInset = statusBarInset(),
            horizontalPadding = 0.dp,
            bottomPadding = 0.dp,
            topBar = {
                TikramAppBar(
                    title = stringResource(R.string.akk_title),
                    subtitle = stringResource(R.string.akk_sub),
                    onBack = onBack,
                    trailing = {},
                )
            },
            bottomBar = {
                if (state.canBook) {
                    // A non-null state.cta replaces the default booking label. When cta is null,
                    // the label falls back to the akk_cta string.
                    PrimaryButton(state.cta ?: stringResource(R.string.akk_cta), onClick = onBook)
                } else {
                    // When booking isn't possible, the only bottom action routes to onPerson
                    // instead of onBook.
                    GhostButton(stringResource(R.string.akk_keep_describing), onClick = onPerson)
                }
            },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TikramLine(state.why, quiet = true)
                TikramCard(pad = 16.dp) {
                    HypothesisMeter(state.hypotheses, compact = true)
                }
                // Kashif is shown as a named person, with the delivery slot and fee.
                TikramCard(pad = 20.dp, accentTop = c.mode.inspect.accent, gap = 16.dp) {
                    BigPill(stringResource(R.string.akk_kT), kind = PillKind.Inspect, icon = IconName.camera)
                    Row(
                        modifier = Modifier.padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar kind is always AvatarKind.Khalid whatever the state holds.
                        // The full name string, not a single letter, is passed as initial.
                        Avatar(AvatarKind.Khalid, size = 96.dp, radius = 30.dp, initial = state.kashif.name)
                        Column(modifier = Modifier.weight(1f)) {
                            TikramText(state.kashif.name, type = TikramType.headlineSmall, color = c.ink)
                            BodyText(state.kashif.role, muted = true, small = true)
                            ChipRow(modifier = Modifier.padding(top = 8.dp)) {
                                // Only the first kit item gets the camera icon and every later one
                                // gets the meter icon. For example, a kit of three gives camera,
                                // meter, meter. An empty kit leaves the ChipRow empty.
                                state.kashif.kit.forEachIndexed { i, k ->
                                    Chip(
                                        k,
                                        style = ChipStyle.Ghost,
                                        icon = if (i == 0) IconName.camera else IconName.meter,
                                    )
                                }
                            }
                        }
                    }
                    // isLargeFont() is checked on each composition, so a font-scale change
                    // switches between the two layouts.
                    if (isLargeFont()) {
                        // With large fonts the slot and fee can't sit side by side,
                        // so the fee stacks under the slot copy.
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                        ) {
                            // In the stacked layout a blank slot is skipped, so its empty title
                            // line takes no space. The subline, fee and fee subline are always
                            // drawn.
                            if (state.kashif.slot.isNotBlank()) {
                                TikramText(
                                    bidiIsolate(state.kashif.slot),
                                    type = TikramType.titleLarge,
                                    color = c.ink,
                                )
                            }
                            BodyText(state.kashif.slotSub, muted = true, small = true)
                            // Slot and fee text pass through bidiIsolate before display, while
                            // slotSub and feeSub are shown as given.
                            TikramText(
                                bidiIsolate(state.kashif.fee),
                                type = TikramType.headlineMedium,
                                modifier = Modifier.padding(top = 10.dp),
                                color = c.ink,
                                weight = FontWeight.ExtraBold,
                            )
                            BodyText(state.kashif.feeSub, color = c.ink2)
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Unlike the stacked branch, this layout renders the slot title
                                // even when it is blank.
                                TikramText(bidiIsolate(state.kashif.slot), type = TikramType.titleLarge, color = c.ink)
                                BodyText(state.kashif.slotSub, muted = true, small = true)
                            }
                            // The fee column takes only the width it needs, and the weighted slot
                            // column fills the rest. This keeps the fee pinned to the end edge.
                            Column(horizontalAlignment = Alignment.End) {
                                TikramText(
                                    text = bidiIsolate(state.kashif.fee),
                                    type = TikramType.headlineMedium,
                                    color = c.ink,
                                    weight = FontWeight.ExtraBold,
                                )
                                // The fee subline is end-aligned here to sit under the fee. In the
                                // stacked layout it keeps the default alignment.
                                BodyText(state.kashif.feeSub, color = c.ink2, textAlign = TextAlign.End)
                            }
                        }
                    }
                }
                // Without a bookable slot there is no fee, so say so in plain words.
                if (!state.canBook) {
                    BodyText(
                        stringResource(R.string.p0_akk_no_fee),
                        modifier = Modifier.padding(horizontal = 8.dp),
                        muted = true,
                    )
                }
                // The closing line is always shown, whether or not booking is possible, and it
                // sits after the optional no-fee note.
                BodyText(state.line, modifier = Modifier.padding(horizontal = 8.dp), muted = true, small = true)
                // Any caller-supplied content is placed last in the scrolling column, sharing its
                // 12dp spacing.
                finalLocation?.invoke()
            }
        }
        // The indicator is drawn inside TikramScreen after ScreenContent, not inside the padded
        // column, so the column's padding and spacing don't apply to it.
        HomeIndicatorMock()
    }
}
