/*
 * Draws the review sheet for a recorded note and makes it draggable. The only drag state is one
 * pixel offset held here. Each drag step goes through ReviewSheetSlide.move, and on release
 * ReviewSheetSlide.dismisses decides whether to call onBack. Everything else is read from
 * VoiceReviewUi: its kind picks between an editable field and a fixed line, reviewNotice picks the
 * banner, and whether there is text picks the send button.
 */
package om.tikram.app.feature.voice

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LinkText
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.Sheet
import om.tikram.app.design.TitleText
import om.tikram.app.design.VoicePlayerRow

/**
 * The review of a recorded note before it is sent: the player, the words written down (to
 * correct) or what stands in their way ([VoiceReviewUi.kind]), one notice line
 * ([reviewNotice]), and send, send without words, record again or delete. Dragging the sheet
 * down past [ReviewSheetSlide] goes [onBack]; nothing moves while sending.
 */
@Composable
fun VoiceReviewSheet(
    state: VoiceReviewUi,
    onDraftChanged: (String) -> Unit,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
    onSend: () -> Unit,
    onSendWithoutText: () -> Unit,
    onRecordAgain: () -> Unit,
    onDelete: () -> Unit,
    onRetryDownload: () -> Unit,
    onBack: () -> Unit,
    onOpenLanguages: (() -> Unit)?,
) {
    // The dismiss distance is set in dp and converted to pixels here, because drag deltas arrive
    // in pixels; this makes it follow the screen density.
    val threshold = with(LocalDensity.current) { ReviewSheetSlide.DISMISS_DP.dp.toPx() }
    // The sheet's current shift in pixels, where 0 means it rests in place. It is not keyed to
    // state, so it is cleared only when a drag ends or is cancelled.
    var offset by remember { mutableFloatStateOf(0f) }
    // pointerInput(Unit) starts its gesture block once and never restarts it. For that reason,
    // sending and onBack are read through rememberUpdatedState, so the block sees their latest
    // values and not those from the first composition.
    val sending by rememberUpdatedState(state.sending)
    val back by rememberUpdatedState(onBack)
    // Words and Poor both have written words to correct; every other kind shows a fixed line from
    // kindLine instead.
    val words = state.kind == ReviewKind.Words || state.kind == ReviewKind.Poor
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Sheet(
            Modifier
                .offset { IntOffset(0, offset.roundToInt()) }
                .pointerInput(Unit) {
                    // On release the offset goes back to 0 whether or not the sheet was dismissed,
                    // so a short drag snaps back. A cancelled drag also snaps back and never
                    // dismisses.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (ReviewSheetSlide.dismisses(offset, threshold, 0f, sending)) back()
                            offset = 0f
                        },
                        onDragCancel = { offset = 0f },
                    ) { change, dy ->
                        val move = ReviewSheetSlide.move(offset, dy, sending)
                        offset = move.offsetPx
                        // The pointer change is consumed only when move took some of the step;
                        // otherwise other handlers still receive it.
                        if (move.consumedY != 0f) change.consume()
                    }
                },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TitleText(stringResource(R.string.vc_reviewTitle), large = true)
                VoicePlayerRow(
                    bars = state.player.bars, playing = state.player.playing, progress = state.player.progress,
                    positionLabel = state.player.position, durationLabel = state.player.duration,
                    onPlayPause = onPlayPause, onSeek = onSeek,
                )
                if (state.limitReached) BodyText(stringResource(R.string.vc_limitReached), muted = true, small = true)
                if (words) {
                    // The field is disabled while sending, like the buttons below.
                    Field(
                        label = stringResource(R.string.vc_fieldLabel),
                        value = state.text,
                        onValueChange = onDraftChanged,
                        multiline = true,
                        enabled = !state.sending,
                    )
                } else {
                    BodyText(kindLine(state), muted = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (state.languageLabel != null) BodyText(state.languageLabel, muted = true, small = true)
                    if (state.chip != null) BodyText(state.chip, muted = true, small = true)
                }
                // Change language needs both a handler from the caller and canChangeLanguage in
                // the state; if either is missing, the link is hidden.
                if (onOpenLanguages != null && state.canChangeLanguage) {
                    LinkText(stringResource(R.string.vc_changeLanguage), onOpenLanguages)
                }
                if (state.kind == ReviewKind.LanguageDownload) LinkText(stringResource(R.string.vc_download), onRetryDownload)
                // reviewNotice turns the kind, non-blank text, a failed send and auto-send into at
                // most one banner.
                when (reviewNotice(state.kind, state.text.isNotBlank(), state.sendFailed, state.autoSend)) {
                    ReviewNotice.SendFailed -> Banner(stringResource(R.string.vc_sendFailed), BannerKind.Error)
                    ReviewNotice.NotSentYet -> Banner(stringResource(R.string.vc_notSentYet), BannerKind.Error)
                    ReviewNotice.NoWords -> Banner(stringResource(R.string.vc_noWords))
                    ReviewNotice.None -> Unit
                }
                // The button depends on the text as well as the kind: a Words review whose text
                // has been cleared to blanks offers send without text instead.
                if (words && state.text.isNotBlank()) {
                    PrimaryButton(stringResource(R.string.vc_send), onSend, enabled = !state.sending, loading = state.sending, fullWidth = true)
                } else {
                    PrimaryButton(stringResource(R.string.vc_sendWithoutText), onSendWithoutText, enabled = !state.sending, loading = state.sending, fullWidth = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GhostButton(stringResource(R.string.vc_recordAgain), onRecordAgain, enabled = !state.sending)
                    GhostButton(stringResource(R.string.vc_delete), onDelete, enabled = !state.sending)
                }
            }
        }
    }
}

/** What stands where the words would be, for a kind with no words to correct. */
@Composable
private fun kindLine(state: VoiceReviewUi): String = when (state.kind) {
    ReviewKind.NoRecognizer -> stringResource(R.string.vc_kindNoRecognizer)
    ReviewKind.SettingOff -> stringResource(R.string.vc_kindSettingOff)
    ReviewKind.NotOnThisPhone -> stringResource(R.string.vc_kindNotOnThisPhone)
    ReviewKind.Failed -> stringResource(R.string.vc_kindFailed)
    // A missing language name becomes an empty string, and a missing download percentage, two
    // lines below, becomes 0, so the line still formats.
    ReviewKind.LanguageMissing -> stringResource(R.string.vc_kindLanguageMissing, state.languageName ?: "")
    ReviewKind.LanguageDownload -> stringResource(R.string.vc_kindLanguageDownload, state.languageName ?: "")
    ReviewKind.Downloading -> stringResource(R.string.vc_kindDownloading, state.downloadPct ?: 0)
    // Words and Poor never show this text, because the field is drawn for them. The when has no
    // else, so a new ReviewKind needs its own line here before this compiles.
    ReviewKind.Words, ReviewKind.Poor -> ""
}
