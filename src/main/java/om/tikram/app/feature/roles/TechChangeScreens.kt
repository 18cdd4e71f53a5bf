/*
 * Renders two stateless Compose screens for a technician: a change-order form with a finding
 * title, a note, selectable catalogue lines and one photo, and a photo screen for before and after
 * pictures. The caller owns all state. Each screen only draws the values it receives and reports
 * edits and taps through callbacks, so a toggle or capture shows up only once the caller passes
 * new values back. Both screens share one layout: an app bar with back, a body of cards, and a
 * bottom bar whose primary button works only while the caller's can-flag is true and busy is
 * false.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import om.tikram.app.R
import om.tikram.app.design.BlinkingMark
import om.tikram.app.design.BodyText
import om.tikram.app.design.CaptureCard
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.honeyText
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * شاشة أمر التغيير للفني.
 */
@Composable
fun TechChangeOrderScreen(
    lines: List<TechBookLineUi>,
    linesLoading: Boolean,
    linesFailed: Boolean,
    title: String,
    onTitle: (String) -> Unit,
    note: String,
    onNote: (String) -> Unit,
    onToggle: (String) -> Unit,
    photoTaken: Boolean,
    onPhoto: () -> Unit,
    canSend: Boolean,
    busy: Boolean,
    onBack: () -> Unit,
    onSend: () -> Unit,
    onNeed: () -> Unit,
    onRetryLines: () -> Unit,
) {
    // Reads the theme colours once so the header and loading row below use the same palette.
    val tk = LocalTikramColors.current
    TikramScreen {
        // In the bottom bar, the send button gets onNeed as its hint handler only while canSend is
        // false. The under-note shows only when sending is blocked and nothing is in flight.
        // Cancel calls the same onBack as the app bar and is disabled while busy.
        ScreenContent(
            statusBarInset(),
            contentTop = 0.dp,
            spacing = 12.dp,
            topBar = {
                TikramAppBar(
                    title = stringResource(R.string.rt_co_title),
                    onBack = onBack,
                )
            },
            bottomBar = {
                PrimaryButton(
                    label = stringResource(R.string.rt_co_send),
                    onClick = onSend,
                    enabled = canSend && !busy,
                    loading = busy,
                    icon = IconName.document,
                    needHintLabel = if (canSend) null else onNeed,
                )
                if (!canSend && !busy) UnderNote(stringResource(R.string.rt_co_need))
                GhostButton(
                    label = stringResource(R.string.rt_co_cancel),
                    onClick = onBack,
                    enabled = !busy,
                )
            },
        ) {
            // The text comes only from title, so typing shows up only after the caller stores the
            // value passed to onTitle and recomposes. Like the note field, it is locked while
            // busy.
            Field(
                label = stringResource(R.string.rt_co_finding),
                value = title,
                onValueChange = onTitle,
                enabled = !busy,
            )
            Field(
                label = stringResource(R.string.rt_co_note),
                value = note,
                onValueChange = onNote,
                enabled = !busy,
            )

            // بنود الكتالوج: تحميل · فشل (إعادة المحاولة) · فارغ · القائمة.
            TikramText(
                text = stringResource(R.string.rt_co_lines),
                style = TikramType.titleMedium,
                color = tk.ink,
                fontWeight = FontWeight.Bold,
            )
            // The branches are tested in order, so loading wins over failure and failure wins over
            // empty. For example, linesLoading and linesFailed both true shows the spinner row. An
            // empty list with both flags false shows the empty message.
            when {
                linesLoading -> Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Passes the primary colour for both the primary and dark parameters of the
                    // mark.
                    BlinkingMark(primary = tk.primary, dark = tk.primary, size = 28.dp)
                    TikramText(
                        text = stringResource(R.string.mf_state_loading_title),
                        style = TikramType.bodyMedium,
                        color = tk.ink2,
                        modifier = Modifier.padding(start = 12.dp),
                    )
                }
                // Unlike the other body controls, the retry button is not gated by busy.
                linesFailed -> Column {
                    BodyText(stringResource(R.string.mf_state_error_body), muted = true)
                    GhostButton(
                        label = stringResource(R.string.mf_retry),
                        onClick = onRetryLines,
                    )
                }
                lines.isEmpty() -> BodyText(stringResource(R.string.rt_co_lines_empty), muted = true)
                else -> {
                    BodyText(stringResource(R.string.rt_co_fixed), muted = true)
                    // Each card reports its line by code, so the caller decides which line flips
                    // selection. The toggle is passed only when the screen is not busy.
                    lines.forEach { line ->
                        BookLine(line = line, enabled = !busy, onToggle = { onToggle(line.code) })
                    }
                }
            }

            // Taps are dropped while busy. Once photoTaken is true, the card shows the done label.
            CaptureCard(
                title = stringResource(R.string.rt_co_photo),
                done = photoTaken,
                onClick = { if (!busy) onPhoto() },
                doneLabel = stringResource(R.string.rt_co_photo_done),
                previewHeight = 140.dp,
            )
        }
        // Drawn inside TikramScreen after ScreenContent, as its sibling rather than inside the
        // scrolling slots.
        HomeIndicatorMock()
    }
}

/**
 * Draws one catalogue line as a card. Selection is shown by the honey container, honey label
 * colour, a check icon and an accessibility state description. A disabled card gets a null click
 * handler.
 */
@Composable
private fun BookLine(line: TechBookLineUi, enabled: Boolean, onToggle: () -> Unit) {
    val tk = LocalTikramColors.current
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // lambda.
    val chosen = stringResource(R.string.rt_co_chosen)
    TikramCard(
        modifier = Modifier.semantics {
            // Unselected lines get no state description at all, not a "not chosen" text.
            if (line.selected) stateDescription = chosen
        },
        radius = 16.dp,
        onClick = if (enabled) onToggle else null,
        containerColor = if (line.selected) tk.honeyContainer else null,
        padding = 12.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                TikramText(
                    text = line.label,
                    style = TikramType.titleMedium,
                    color = if (line.selected) tk.honeyText else tk.ink,
                    fontWeight = FontWeight.SemiBold,
                )
                // The labour/part breakdown appears only when both values are present. If either
                // is null, the whole line is hidden.
                if (line.labour != null && line.part != null) {
                    TikramText(
                        text = stringResource(R.string.rt_co_split, line.labour, line.part),
                        style = TikramType.bodySmall,
                        color = tk.ink2,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            // The total is always shown, aligned to the end edge. The check mark below it appears
            // only for selected lines.
            Column(horizontalAlignment = Alignment.End) {
                TikramText(
                    text = line.total,
                    style = TikramType.titleMedium,
                    color = tk.ink,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                )
                if (line.selected) {
                    TikramIcon(IconName.check, tint = tk.honeyText, size = 18.dp)
                }
            }
        }
    }
}

/**
 * Uses the same layout as the change-order screen, with two capture cards. Save is enabled only
 * when canSave is true and busy is false. Whether canSave depends on before and after is left to
 * the caller.
 */
@Composable
fun TechPhotosScreen(
    before: Boolean,
    after: Boolean,
    canSave: Boolean,
    busy: Boolean,
    onBack: () -> Unit,
    onBefore: () -> Unit,
    onAfter: () -> Unit,
    onSave: () -> Unit,
    onNeed: () -> Unit,
) {
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            contentTop = 0.dp,
            spacing = 12.dp,
            topBar = {
                TikramAppBar(
                    title = stringResource(R.string.rt_photos),
                    onBack = onBack,
                )
            },
            bottomBar = {
                PrimaryButton(
                    label = stringResource(R.string.rt_photos_save),
                    onClick = onSave,
                    enabled = canSave && !busy,
                    loading = busy,
                    icon = IconName.camera,
                    needHintLabel = if (canSave) null else onNeed,
                )
                if (!canSave && !busy) UnderNote(stringResource(R.string.rt_photos_need))
                GhostButton(
                    label = stringResource(R.string.rt_co_cancel),
                    onClick = onBack,
                    enabled = !busy,
                )
            },
        ) {
            // Taps are ignored while busy. The done flag comes straight from before, so the caller
            // must update it after a capture.
            CaptureCard(
                title = stringResource(R.string.jbd_before),
                done = before,
                onClick = { if (!busy) onBefore() },
                doneLabel = stringResource(R.string.rt_photos_before_done),
                previewHeight = 160.dp,
            )
            // Mirrors the before card, with the after flag and callback and the same 160dp preview
            // height.
            CaptureCard(
                title = stringResource(R.string.jbd_after),
                done = after,
                onClick = { if (!busy) onAfter() },
                doneLabel = stringResource(R.string.rt_photos_after_done),
                previewHeight = 160.dp,
            )
        }
        // Drawn after the content, as on the change-order screen.
        HomeIndicatorMock()
    }
}
