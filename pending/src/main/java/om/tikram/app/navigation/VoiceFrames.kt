/*
 * Builds static, non-interactive screenshot frames of the voice-note flow by mapping a frame id to
 * a fully populated screen. Every callback is an empty lambda, and the mic uses a hold handler
 * that ignores input, so nothing changes after composition. Small builders for the mic, the
 * player, the Ask state and the review sheet supply fixed sample values. The frame function picks
 * one builder combination per id, often layering an overlay on top of the Ask screen.
 */
package om.tikram.app.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import om.tikram.app.R
import om.tikram.app.design.HoldToTalk
import om.tikram.app.design.MicUi
import om.tikram.app.design.RecordingKind
import om.tikram.app.design.RecordingUi
import om.tikram.app.design.VoiceBubbleUi
import om.tikram.app.design.VoiceDraftCard
import om.tikram.app.design.VoicePlayerRow
import om.tikram.app.design.previewBars
import om.tikram.app.feature.ask.ChatLine
import om.tikram.app.feature.ask.DescribeScreen
import om.tikram.app.feature.ask.DescribeUiState
import om.tikram.app.feature.home.HomeScreen
import om.tikram.app.feature.pro.ProInviteScreen
import om.tikram.app.feature.voice.DraftPlayerUi
import om.tikram.app.feature.voice.LanguageRowState
import om.tikram.app.feature.voice.LanguageRowUi
import om.tikram.app.feature.voice.MicPermissionDialog
import om.tikram.app.feature.voice.NATIVE_NAMES
import om.tikram.app.feature.voice.NoSpeechCard
import om.tikram.app.feature.voice.ReviewKind
import om.tikram.app.feature.voice.VoiceReviewSheet
import om.tikram.app.feature.voice.VoiceReviewUi
import om.tikram.app.feature.voice.VoiceSettingsScreen
import om.tikram.app.feature.voice.VoiceSettingsUi
import om.tikram.app.fixtures.MainFlowSample

/**
 * Screenshot frames for the voice-note flow, one per id in [sids]. Unknown ids
 * fall back to the plain Ask screen.
 */
object VoiceFrames {

    /**
     * Each id here has a matching branch in frame; an id added here without a branch silently
     * renders the plain Ask screen.
     */
    val sids = listOf(
        "vc-01-home-hold",
        "vc-02-ask-hold",
        "vc-02b-ask-cancel-drag",
        "vc-03-tap-mode",
        "vc-04-transcribing",
        "vc-05-review",
        "vc-05c-review-poor",
        "vc-06-review-playing",
        "vc-07-thread-customer",
        "vc-09-pro-side-transcript-only",
        "vc-10-mic-permission",
        "vc-11-phone-language",
        "vc-12-no-speech",
        "vc-13-too-short",
        "vc-16-settings-voice",
        "vc-p1-no-recogniser",
    )

    /**
     * Waveform shared by every draft player and by the second thread bubble, so all frames show
     * the same six-second note.
     */
    private val bars: List<Float> = previewBars("salim-majlis-6s")
    /**
     * Separate 24-bar waveform fed to an active recording as its live level bars.
     */
    private val live: List<Float> = previewBars("live", 24)

    /**
     * Gesture sink handed to every MicUi, so screenshots can never start, move or stop a
     * recording.
     */
    private object NoHold : HoldToTalk {
        override fun down() {}
        override fun move(towardStartDp: Float, upDp: Float) {}
        override fun up() {}
        override fun click() {}
    }

    /**
     * Passing null as kind gives an idle mic with no recording. Any kind yields a recording at 4 s
     * by default, with cancelArmed reflecting the drag-to-cancel state.
     */
    private fun mic(
        kind: RecordingKind?,
        elapsedMs: Long = 4_000,
        armed: Boolean = false,
    ): MicUi = MicUi(
        hold = NoHold,
        recording = kind?.let {
            // The same live bars are used for hold and tap recordings, so only kind, elapsed time
            // and armed differ between frames.
            RecordingUi(
                kind = it, elapsedMs = elapsedMs, liveBars = live,
                cancelArmed = armed,
            )
        },
    )

    /**
     * Duration is fixed at 0:06 to match the shared bars. The playing review passes progress 0.4
     * and position 0:02, since 0.4 × 6 s ≈ 2.4 s rounds down to 0:02.
     */
    private fun player(playing: Boolean = false, progress: Float = 0f, position: String = "0:00") =
        DraftPlayerUi(bars = bars, playing = playing, progress = progress, positionLabel = position, durationLabel = "0:06")

    /**
     * Composable because it resolves string resources. The greeting and field text stay the same
     * on every frame; only the later messages vary.
     */
    @Composable
    private fun describe(later: List<ChatLine> = emptyList()) = DescribeUiState(
        assistantHello = stringResource(R.string.akd_hello),
        field = stringResource(R.string.akd_field),
        laterMessages = later,
    )

    /**
     * The Ask screen, optionally with a recording in progress on the mic.
     */
    @Composable
    private fun Ask(mic: MicUi = MicUi(hold = NoHold), later: List<ChatLine> = emptyList()) {
        // All handlers are no-ops. Only ui and mic change what is drawn.
        DescribeScreen(
            ui = describe(later),
            onBack = {},
            onSend = {},
            onTextChanged = {},
            onMicClick = {},
            onModePicked = {},
            onCloseKeyboard = {},
            mic = mic,
        )
    }

    /**
     * Review-sheet state for one frame; each frame builds its own instance.
     */
    @Composable
    private fun review(
        kind: ReviewKind,
        playing: Boolean = false,
        words: Boolean = true,
        chip: Boolean = true,
    ) = VoiceReviewUi(
        kind = kind,
        words = if (words) stringResource(R.string.smp_vc_words) else "",
        player = if (playing) player(playing = true, progress = 0.4f, position = "0:02") else player(),
        // Only word and poor reviews show the detected language.
        langChip = if (kind == ReviewKind.Words || kind == ReviewKind.Poor) {
            // The language name resource is formatted into the detected-language template, so the
            // chip text follows the current locale.
            stringResource(R.string.vc_langDetected, stringResource(R.string.vc_lang_ar))
        } else null,
        langChipLow = kind == ReviewKind.Words || kind == ReviewKind.Poor,
        langName = stringResource(R.string.vc_lang_ar),
        // The phone origin badge, shown only alongside a transcript.
        originBadge = if (chip && words) stringResource(R.string.vc_writtenOnPhone) else null,
    )

    /** The review sheet drawn over the Ask screen. */
    @Composable
    private fun Review(ui: VoiceReviewUi) {
        // Box children draw in order, so the Ask screen must come first for the sheet to appear
        // over it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Drawn with an idle mic and no later messages, acting only as the backdrop.
            Ask()
            // Every action handler is empty, so the sheet shows a single static state taken from
            // ui.
            VoiceReviewSheet(
                ui = ui,
                onPlayPause = {},
                onToggleTranscript = {},
                onSeek = {},
                onLanguage = {},
                onOpenOtherMenu = {},
                onSendText = {},
                onRerecord = {},
                onDiscard = {},
                onSend = {},
            )
        }
    }

    /** Draws [content] at the bottom of the Ask screen, above the composer. */
    @Composable
    private fun AboveComposer(content: @Composable () -> Unit) {
        // Same layering rule as Review: the backdrop first, then the overlay on top.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Ask()
            // Full width minus 12 dp on each side, lifted 96 dp from the bottom edge so the card
            // clears the composer.
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 96.dp)) {
                content()
            }
        }
    }

    /**
     * Composes the frame for sid. Any unrecognised id, including an empty one, falls through to
     * the idle Ask screen.
     */
    @Composable
    fun frame(sid: String, language: String) {
        // Review ids differ only in the review arguments. For example, Poor with chip false keeps
        // the transcript and language chip but drops the phone badge. NoRecognizer with words
        // false has an empty transcript, no chip and no badge.
        when (sid) {
            "vc-p1-no-recogniser" -> Review(review(ReviewKind.NoRecognizer, words = false))
            "vc-05c-review-poor" -> Review(review(ReviewKind.Poor, chip = false))
            "vc-16-settings-voice" -> VoiceSettingsScreen(
                VoiceSettingsUi(
                    true, stringResource(R.string.vc_keepSub, stringResource(R.string.smp_vc_keep)),
                    true, false, false,
                    listOf(
                        row("ar", R.string.vc_lang_ar, LanguageRowState.OnPhone),
                        row("en", R.string.vc_lang_en, LanguageRowState.OnPhone),
                        row("hi", R.string.vc_lang_hi, LanguageRowState.Download),
                        row("ml", R.string.vc_lang_ml, LanguageRowState.Missing),
                        row("ur", R.string.vc_lang_ur, LanguageRowState.Download),
                        row("bn", R.string.vc_lang_bn, LanguageRowState.Downloading),
                        row("fil", R.string.vc_lang_fil, LanguageRowState.Download),
                    ),
                    null, true,
                ),
                {}, {}, {}, {}, {}, {}, {}, {},
            )

            "vc-12-no-speech" -> AboveComposer { NoSpeechCard(player(), {}, {}, {}, {}, {}) }
            "vc-01-home-hold" -> HomeScreen(
                ui = MainFlowSample.home(),
                onReopenOnboarding = {}, onAddExpense = {}, onStartWork = {}, onShowAllRecent = {},
                onRecentTap = {}, onReviewAudit = {}, onProInvite = {}, onDismissBanner = {},
                onOpenInbox = {}, onOpenShortcut = {}, onTabSelected = {}, onFab = {}, onMoney = {},
                mic = mic(RecordingKind.Hold),
            )

            "vc-04-transcribing" -> AboveComposer {
                // The transcribing card draws its own paused player row at 0:00 of 0:06, next to
                // partial words and the still-writing label.
                VoiceDraftCard(
                    durationLabel = "0:06",
                    player = {
                        VoicePlayerRow(bars, false, 0f, "0:00", "0:06", {}, {}, Modifier.padding(top = 6.dp))
                    },
                    transcript = stringResource(R.string.vc_writing),
                    words = stringResource(R.string.smp_vc_partial),
                    originLine = stringResource(R.string.vc_onPhone),
                    onCancel = {},
                )
            }

            "vc-06-review-playing" -> Review(review(ReviewKind.Words, playing = true))
            "vc-07-thread-customer" -> Ask(later = listOf(
                // Two consecutive voice notes; only the second is marked as the last one.
                ChatLine("", true, VoiceBubbleUi(
                    fromMe = true, played = true, bars = previewBars("older", 24),
                    duration = "0:03", words = stringResource(R.string.smp_vc_partial),
                    stamp = "15:31",
                ), "v1"),
                ChatLine("", true, VoiceBubbleUi(
                    fromMe = true, played = true, bars = bars, duration = "0:06",
                    words = stringResource(R.string.smp_vc_words),
                    stamp = "15:35", isLast = true,
                ), "v2"),
                ChatLine(stringResource(R.string.smp_vc_reply), false),
            ))

            "vc-03-tap-mode" -> Ask(mic = mic(RecordingKind.Tap, elapsedMs = 9_000))
            "vc-02-ask-hold" -> Ask(mic = mic(RecordingKind.Hold))
            "vc-13-too-short" -> AboveComposer { TooShortNote() }
            "vc-02b-ask-cancel-drag" -> Ask(mic = mic(RecordingKind.Hold, armed = true))
            "vc-11-phone-language" -> Review(
                review(ReviewKind.LanguageDownload, words = false).copy(langName = stringResource(R.string.vc_lang_ml)),
            )

            "vc-09-pro-side-transcript-only" -> ProInviteScreen(
                ui = MainFlowSample.proInvite().copy(transcriptLines = listOf(stringResource(R.string.smp_vc_pro_words))),
                onShare = {}, onSkipShare = {}, onBack = {}, onAckiPhoneClaim = { _, _, _ -> },
            )
            "vc-10-mic-permission" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Backdrop drawn before the dialog so the dialog sits on top of it.
                Ask()
                // The first positional argument is passed as true on this frame only.
                MicPermissionDialog(true, onProceed = {}, onCancel = {})
            }
            "vc-05-review" -> Review(review(ReviewKind.Words))
            else -> Ask()
        }
    }

    /**
     * Builds one settings row from a language code. If NATIVE_NAMES has no entry for the code, the
     * code itself is shown as the native name.
     */
    @Composable
    private fun row(code: String, name: Int, state: LanguageRowState) =
        LanguageRowUi(code, stringResource(name), NATIVE_NAMES[code] ?: code, state)
}
