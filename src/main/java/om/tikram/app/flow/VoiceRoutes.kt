/*
 * Connects the voice controller to the app's Compose screens and turns its state into drawable UI.
 * rememberMicUi rebuilds the press-and-hold model on every recomposition, and VoiceLayer is
 * mounted once above navigation. VoiceLayer installs hooks on the controller: the permission
 * launcher, the rationale check, beforeSend and lifecycle callbacks. It then draws one card, sheet
 * or toast for the current VoiceState. ReviewSheet, reviewKind and draftPlayer map transcript and
 * playback state onto the review surfaces. voiceChatLine and onVoiceAction adapt stored messages
 * into thread bubbles and route taps back to the controller, and the settings functions show clip
 * stats and preferences.
 */
package om.tikram.app.flow

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import om.tikram.app.R
import om.tikram.app.voice.Announcement
import om.tikram.app.voice.FailReason
import om.tikram.app.voice.LanguageChoice
import om.tikram.app.voice.OffReason
import om.tikram.app.voice.PlayState
import om.tikram.app.voice.TranscriptStatus
import om.tikram.app.voice.TranscriptUi
import om.tikram.app.voice.Viewer
import om.tikram.app.voice.VoiceClip
import om.tikram.app.voice.VoiceController
import om.tikram.app.voice.VoiceEffect
import om.tikram.app.voice.VoiceLanguage
import om.tikram.app.voice.VoiceNotes
import om.tikram.app.voice.VoiceState
import om.tikram.app.voice.LiveWords
import om.tikram.app.voice.voiceCaption
import om.tikram.app.voice.voiceLineOf
import om.tikram.app.voice.writingIndicator
import om.tikram.app.notify.InAppRouter
import om.tikram.app.design.MicUi
import om.tikram.app.design.RecordingKind
import om.tikram.app.design.RecordingUi
import om.tikram.app.design.VoiceBubbleUi
import om.tikram.app.design.VoiceDraftCard
import om.tikram.app.design.VoicePlayerRow
import om.tikram.app.design.durationLabel
import om.tikram.app.design.previewBars
import om.tikram.app.design.rememberAnimationsOff
import om.tikram.app.feature.ask.ChatLine
import om.tikram.app.feature.ask.VoiceAction
import om.tikram.app.feature.voice.DraftPlayerUi
import om.tikram.app.feature.voice.LanguageRowState
import om.tikram.app.feature.voice.LanguageRowUi
import om.tikram.app.feature.voice.LanguageSheet
import om.tikram.app.feature.voice.MicOffCard
import om.tikram.app.feature.voice.MicPermissionDialog
import om.tikram.app.feature.voice.NATIVE_NAMES
import om.tikram.app.feature.voice.NoSpeechCard
import om.tikram.app.feature.voice.ReviewKind
import om.tikram.app.feature.voice.StorageFullCard
import om.tikram.app.feature.voice.VoiceReviewSheet
import om.tikram.app.feature.voice.VoiceReviewUi
import om.tikram.app.feature.voice.VoiceSettingsScreen
import om.tikram.app.feature.voice.VoiceSettingsUi
import om.tikram.app.feature.voice.VoiceToast
import om.tikram.app.data.model.Message
import om.tikram.app.data.repo.Remote
import om.tikram.app.navigation.RoleNav

/** The Viewer a signed-in surface plays as. */
internal fun viewerOf(surface: Surface): Viewer = when (surface) {
    // The when is an expression over Surface, so adding a surface stops compilation until it is
    // given a Viewer here; Customer and Staff share the household view.
    Surface.Customer, Surface.Staff -> Viewer.Household
    Surface.ProLeads, Surface.Technician -> Viewer.Pro
    Surface.Ops -> Viewer.Ops
}

/** The Viewer for the live session. */
internal fun FlowModel.viewer(): Viewer =
    viewerOf(surfaceOf(backend.contexts.active.value, activeHouseholdRole()))

// -- The mic UI --

/**
 * Everything the press-and-hold surface draws, built fresh each time it recomposes.
 */
@Composable
internal fun rememberMicUi(model: FlowModel): MicUi? {
    // Without a controller there is no mic surface, and the caller gets null.
    val voice = model.voice ?: return null
    // Only a Recording state yields a RecordingUi; every other state leaves recording null.
    val recording = (voice.state as? VoiceState.Recording)?.let { held ->
        RecordingUi(
            kind = when (held.mode) {
                // RecMode maps one to one onto the design layer's RecordingKind.
                om.tikram.app.voice.RecMode.Hold -> RecordingKind.Hold
                om.tikram.app.voice.RecMode.Locked -> RecordingKind.Locked
                om.tikram.app.voice.RecMode.Tap -> RecordingKind.Tap
            },
            elapsedMs = held.elapsed(voice.clock),
            levels = voice.levels.toList(),
            armed = held.armed,
            lockHint = held.lockHint,
            paused = held.paused,
            words = LiveWords.line(voice.transcript.text),
        )
    }
    // Elapsed time is read against voice.clock, and toList copies the levels at each
    // recomposition. The callbacks are remembered per controller, so they keep the same instances
    // until the controller changes.
    return MicUi(
        voice = voice,
        recording = recording,
        tapMode = voice.tapMode,
        onBin = remember(voice) { { voice.bin() } },
        onPause = remember(voice) { { voice.pause() } },
        onResume = remember(voice) { { voice.resume() } },
        onBarWidth = remember(voice) { { width: Float -> voice.setBarWidthDp(width) } },
    )
}

// -- The voice layer --

/** Mounts the voice flow once, above the navigation: draft cards and sheets, permission and error
 * paths, the mic permission bridge, lock-on-background and the language picker. */
@Composable
internal fun VoiceLayer(model: FlowModel, route: String?, go: (String) -> Unit) {
    // With no controller, nothing is mounted: no hooks, effects or cards.
    val voice = model.voice ?: return
    val context = LocalContext.current
    val activity = LocalActivity.current
    val view = LocalView.current

    // The system permission prompt, routed into the controller.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        voice.permissionResult(granted)
    }
    // The hooks are installed again whenever the controller, launcher or activity changes. Without
    // an activity the rationale check answers false.
    DisposableEffect(voice, permissionLauncher, activity) {
        voice.requestMicPermission = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }
        voice.micRationale = {
            activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
        }
        // On dispose the launch hook is cleared, and the rationale check is reset to a constant
        // true.
        onDispose {
            voice.requestMicPermission = null
            voice.micRationale = { true }
        }
    }

    // Spoken phrases for the controller's announcements.
    val announce = mapOf(
        Announcement.Recording to stringResource(R.string.vc_recording),
        Announcement.Cancelled to stringResource(R.string.vc_recordingCancelled),
        Announcement.Locked to stringResource(R.string.vc_locked),
        Announcement.Sent to stringResource(R.string.vc_sent),
    )
    // Collection runs while the controller stays the same and restarts with a new one. The
    // collector receives the view and the phrase map as they stood when the effect started.
    LaunchedEffect(voice) {
        voice.signals.collect(VoiceEffectCollector(view, announce))
    }

    // Leaving the app puts a recording in the background; coming back rechecks accessibility.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // ON_STOP sends a recording to the background, and ON_RESUME rechecks accessibility; other
    // events are ignored.
    DisposableEffect(lifecycle, voice) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> voice.onBackground()
                Lifecycle.Event.ON_RESUME -> voice.refreshAccessibility()
                else -> Unit
            }
        }
        // The observer is removed on dispose, so the controller gets no lifecycle calls once this
        // layer leaves composition.
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Every branch below tests this one snapshot of the state, taken at this recomposition.
    val state = voice.state
    // On a route where voice is not unlocked, a recording goes to the background.
    val unlocked = InAppRouter.unlocked(route)
    // Keyed on the flag, this fires each time the route turns locked, and also on first
    // composition if it starts locked.
    LaunchedEffect(unlocked) {
        if (!unlocked) voice.onBackground()
    }

    // Read at send time: a send from a home route opens the ask from home first.
    val currentRoute by rememberUpdatedState(route)
    // rememberUpdatedState lets the beforeSend lambda, installed once per controller and model,
    // still read the latest route and navigation callback without being installed again.
    val currentGo by rememberUpdatedState(go)
    // Before a send, a home route first opens the ask screen through currentGo, so the sent note
    // lands in that thread.
    DisposableEffect(voice, model) {
        voice.beforeSend = {
            if (voiceStartsAskFromHome(currentRoute)) {
                model.openAskFromHome(currentGo)
            }
        }
        // The hook is cleared when the layer leaves, so later sends skip the home check.
        onDispose { voice.beforeSend = null }
    }

    // Back closes the review sheet or the permission dialog first.
    if (unlocked && (state is VoiceState.Review || state is VoiceState.Asking)) {
        // This handler exists only while unlocked and in Review or Asking. In Review, Back steps
        // back; in Asking, it dismisses the prompt.
        BackHandler(enabled = true) {
            if (state is VoiceState.Review) voice.back() else voice.dismiss()
        }
    }

    // Player state is collected with the lifecycle, so updates pause while the screen is below
    // STARTED.
    val play by voice.player.state.collectAsStateWithLifecycle()
    // A clock for the draft status label, ticking every half second while the draft is being written.
    val writingNow by produceState(initialValue = SystemClock.uptimeMillis(), state is VoiceState.Transcribing) {
        // The loop tests the captured state, which stays fixed for this producer. Leaving
        // Transcribing flips the key, and that cancels the loop. Each 500 ms tick feeds
        // draftStatus its clock.
        while (state is VoiceState.Transcribing) {
            delay(500)
            value = SystemClock.uptimeMillis()
        }
    }
    // This flag is local to the layer. It controls the language picker, which draws only over
    // Review.
    var languageSheet by remember { mutableStateOf(false) }
    // Whenever the state leaves Review, the picker is closed, so it never reopens over a later
    // draft.
    LaunchedEffect(state is VoiceState.Review) { if (state !is VoiceState.Review) languageSheet = false }
    // Opening the picker refreshes each language's availability before the rows are read.
    LaunchedEffect(languageSheet) { if (languageSheet) voice.refreshLanguages() }
    // While open the sheet owns Back, like any other surface over the chrome.
    if (languageSheet && unlocked) BackHandler(true) { languageSheet = false }

    // Dismisses the voice flow first, then opens the text composer.
    val typeInstead = { voice.dismiss(); model.composerOpen = true }

    // The effects and hooks above stay installed while the route is locked; only the drawing is
    // skipped.
    if (!unlocked) return

    // At most one voice surface is drawn per state, with the language picker able to sit above it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The light sheets stand 96 dp above the bottom edge.
        val lift = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .statusBarsPadding()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            .padding(start = 12.dp, end = 12.dp, bottom = 96.dp)
        // States not listed here, Recording among them, draw nothing in this box.
        when (state) {
            // The dialog mentions on-device writing only when the phone has a recognizer and the
            // built-in setting is on.
            VoiceState.Asking -> MicPermissionDialog(
                onDevice = voice.onDeviceAvailable && voice.useBuiltIn,
                onAllow = { voice.allow() },
                onKeepTyping = typeInstead,
            )

            // The mic-off card dismisses the flow before leaving for the app's system settings
            // page.
            VoiceState.MicOff -> MicOffCard(
                onOpenSettings = {
                    voice.dismiss()
                    try {
                        // The app details page is addressed by this app's package URI. If no
                        // activity can handle it, the failure is swallowed and the card is already
                        // gone.
                        context.startActivity(
                            Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", context.packageName, null))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } catch (e: Exception) {
                        // No settings screen to open on this device.
                    }
                },
                onTypeInstead = typeInstead,
                onClose = { voice.dismiss() },
                modifier = lift,
            )

            is VoiceState.Transcribing -> VoiceDraftCard(
                durationLabel = durationLabel(state.clip.durationMs),
                player = { DraftPlayer(voice, state.clip, play) },
                status = draftStatus(voice.transcript, writingNow),
                text = voice.transcript.text.takeIf { it.isNotBlank() },
                onPhoneNote = if (voice.transcript.onPhoneNow) stringResource(R.string.vc_onPhone) else null,
                onDelete = { voice.delete() },
                modifier = lift,
                showSpinner = voice.transcript.onPhoneNow,
            )

            is VoiceState.Review -> {
                // NoSpeech is caught here before ReviewSheet, so reviewKind's NoSpeech case is
                // never drawn from this branch. Deleting here also opens the composer.
                if (voice.transcript.status == TranscriptStatus.NoSpeech) {
                    NoSpeechCard(
                        player = draftPlayer(state.clip, play),
                        onPlayPause = { voice.toggleDraft() },
                        onSeek = { voice.seekDraft(it) },
                        onRecordAgain = { voice.recordAgain() },
                        onSend = { voice.sendWithoutText() },
                        onDelete = { voice.delete(); model.composerOpen = true },
                        modifier = lift,
                    )
                } else {
                    // A review that is not yet sending passes sendFailed and autoSend from the
                    // state, and it can open the language picker.
                    ReviewSheet(
                        voice = voice,
                        clip = state.clip,
                        play = play,
                        sending = false,
                        sendFailed = state.sendFailed,
                        autoSend = state.autoSend,
                        onLanguages = { languageSheet = true },
                    )
                }
            }

            is VoiceState.Sending -> if (!state.immediate) {
                // Only a non-immediate send shows the sheet, in sending mode and without a
                // language picker; an immediate send draws nothing here.
                ReviewSheet(voice, state.clip, play, sending = true, sendFailed = false, onLanguages = null)
            }

            is VoiceState.Cancelled -> VoiceToast(
                message = stringResource(R.string.vc_cancelled),
                modifier = lift.padding(horizontal = 24.dp),
                actionLabel = if (state.clip != null) stringResource(R.string.vc_undo) else null,
                onAction = { voice.undo() },
            )

            is VoiceState.TooShort -> VoiceToast(
                message = if (voice.tapHint) stringResource(R.string.vc_tooShort) + " · " + stringResource(R.string.vc_preferTap)
                else stringResource(R.string.vc_tooShort),
                modifier = lift.padding(horizontal = 24.dp),
                actionLabel = if (voice.tapHint) stringResource(R.string.vc_changeInMe) else null,
                onAction = { voice.dismiss(); go("vc-16-settings-voice") },
            )

            is VoiceState.Failed -> when (state.reason) {
                // A full disk offers the system storage screen or deleting old clips. The storage
                // intent is dismissed first, and its failure is swallowed like the settings one
                // above.
                FailReason.NoRoom -> StorageFullCard(
                    onManageStorage = {
                        voice.dismiss()
                        try {
                            context.startActivity(
                                Intent("android.settings.INTERNAL_STORAGE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (e: Exception) {
                            // No storage settings screen to open on this device.
                        }
                    },
                    onDeleteOldNotes = { voice.deleteOldClips() },
                    onClose = { voice.dismiss() },
                    modifier = lift,
                )
                // The mic-busy and save-failed toasts carry no action.
                FailReason.MicBusy -> VoiceToast(stringResource(R.string.vc_micBusy), modifier = lift.padding(horizontal = 24.dp))
                FailReason.SaveFailed -> VoiceToast(stringResource(R.string.vc_saveFailed), modifier = lift.padding(horizontal = 24.dp))
            }

            else -> Unit
        }
        // The language picker for the draft under review.
        if (languageSheet && state is VoiceState.Review) {
            // One row is built for every VoiceLanguage entry. A language missing from NATIVE_NAMES
            // shows its code as the native name, and one absent from voice.languages shows as
            // Unknown.
            val rows = VoiceLanguage.entries.map { tag ->
                LanguageRowUi(
                    code = tag.code, name = languageName(tag), native = NATIVE_NAMES[tag.code] ?: tag.code,
                    state = rowState(voice.languages[tag]),
                )
            }
            // The picker closes before the language changes. A picked code that matches no entry
            // is ignored.
            LanguageSheet(rows, voice.transcript.language?.code, onPick = { tag ->
                languageSheet = false
                VoiceLanguage.entries.firstOrNull { it.code == tag }?.let { voice.changeLanguage(it) }
            }, onKeepTyping = { languageSheet = false })
        }
    }
}

/** Whether a send from this route first opens the ask from home. */
internal fun voiceStartsAskFromHome(route: String?): Boolean =
    route == "hm-home" || route == "by-home" || route == "rn-home-staff"

/**
 * Shared review surface for both Review and non-immediate Sending. With sending true, Back is
 * ignored and the language callback is expected to be null.
 */
@Composable
private fun ReviewSheet(
    voice: VoiceController,
    clip: VoiceClip,
    play: PlayState,
    sending: Boolean,
    sendFailed: Boolean,
    autoSend: Boolean = false,
    onLanguages: (() -> Unit)?,
) {
    val t = voice.transcript
    val language = t.language
    // The kind decides both the language line and whether the language can be changed.
    val kind = reviewKind(t)
    val draft = voice.draft
    // Playback is shown as this clip's own only when the player's key matches the clip id.
    val player = draftPlayer(clip, play)
    // The language line shows only over written words.
    val langNote = if (language != null && (kind == ReviewKind.Words || kind == ReviewKind.Poor)) {
        // A detected language uses the worded string, for example "detected" with the name filled
        // in. A chosen language shows its bare name.
        if (t.detected) stringResource(R.string.vc_langDetected, languageName(language)) else languageName(language)
    } else null
    // Changing language needs canRetranscribe and a kind of Words, Poor or LanguageMissing. Edits
    // write straight back to voice.draft, which onSend then reads.
    VoiceReviewSheet(
        state = VoiceReviewUi(
            kind = kind,
            text = draft,
            player = player,
            languageLabel = langNote,
            canChangeLanguage = voice.canRetranscribe && (kind == ReviewKind.Words || kind == ReviewKind.Poor || kind == ReviewKind.LanguageMissing),
            languageName = language?.let { languageName(it) },
            downloadPct = t.downloadPct,
            chip = if (t.writtenOnPhone) stringResource(R.string.vc_writtenOnPhone) else null,
            sending = sending,
            sendFailed = sendFailed,
            autoSend = autoSend,
            limitReached = clip.limitReached,
        ),
        onDraftChanged = { voice.draft = it },
        onPlayPause = { voice.toggleDraft() },
        onSeek = { voice.seekDraft(it) },
        onSend = { voice.send() },
        onSendWithoutText = { voice.sendWithoutText() },
        onRecordAgain = { voice.recordAgain() },
        onDelete = { voice.delete() },
        onRetryDownload = { voice.downloadLanguage() },
        onBack = { if (!sending) voice.back() },
        onOpenLanguages = onLanguages,
    )
}

/**
 * Maps transcript status to the review kind. NoSpeech falls back to Words here because the layer
 * handles it before this sheet.
 */
internal fun reviewKind(t: TranscriptUi): ReviewKind = when (t.status) {
    TranscriptStatus.Ready -> ReviewKind.Words
    TranscriptStatus.Poor -> ReviewKind.Poor
    // A missing language becomes a download offer only when the transcript says it is
    // downloadable.
    TranscriptStatus.LanguageMissing -> if (t.downloadable) ReviewKind.LanguageDownload else ReviewKind.LanguageMissing
    TranscriptStatus.Downloading -> ReviewKind.Downloading
    TranscriptStatus.Failed -> ReviewKind.Failed
    TranscriptStatus.NoSpeech -> ReviewKind.Words
    // For Off, Listening and Writing, the checks run in order: not-on-this-phone, from either the
    // flag or the reason, wins over SettingOff, which wins over NoOnDeviceRecognizer. For example,
    // notOnThisPhone true with reason SettingOff gives NotOnThisPhone.
    TranscriptStatus.Off, TranscriptStatus.Listening, TranscriptStatus.Writing -> when {
        t.notOnThisPhone || t.offReason == OffReason.NotOnThisPhone -> ReviewKind.NotOnThisPhone
        t.offReason == OffReason.SettingOff -> ReviewKind.SettingOff
        t.offReason == OffReason.NoOnDeviceRecognizer -> ReviewKind.NoRecognizer
        else -> ReviewKind.Words
    }
}

/**
 * Listening with no words yet says listening. An on-phone recognizer that started, so startedAt
 * above 0, says still writing after more than 3000 ms. For example, startedAt 20_000 and clock
 * 23_500 gives a difference of 3_500, which is still writing, while clock 23_000 gives exactly
 * 3_000, which is writing.
 */
@Composable
private fun draftStatus(t: TranscriptUi, clock: Long): String = when {
    t.status == TranscriptStatus.Listening && t.text.isBlank() -> stringResource(R.string.vc_listening)
    // An on-phone recognizer still writing after 3 s says so.
    t.onPhoneNow && t.startedAt > 0 && clock - t.startedAt > 3000L ->
        stringResource(R.string.vc_stillWriting)
    else -> stringResource(R.string.vc_writing)
}

/**
 * Builds the draft's player view from the clip and the shared player state. When the player holds
 * another clip, playing is false, position is 0 and the duration comes from the clip alone.
 */
private fun draftPlayer(clip: VoiceClip, play: PlayState): DraftPlayerUi {
    val own = play.key == clip.id
    // The longer of the two lengths wins. For example, a clip of 4_200 ms with the player
    // reporting 4_350 ms shows 4_350, and if the player holds another clip it shows 4_200.
    val total = maxOf(clip.durationMs, if (own) play.durationMs else 0L)
    return DraftPlayerUi(
        bars = clip.bars,
        playing = own && play.playing,
        progress = play.progressOf(clip.id, clip.durationMs),
        position = durationLabel(if (own) play.positionMs else 0L),
        duration = durationLabel(total),
    )
}

/**
 * Draws the draft's player row inside the transcribing card, 6 dp below the card header. It uses
 * the same mapping that review and no-speech use.
 */
@Composable
private fun DraftPlayer(voice: VoiceController, clip: VoiceClip, play: PlayState) {
    val p = draftPlayer(clip, play)
    VoicePlayerRow(
        bars = p.bars, playing = p.playing, progress = p.progress,
        positionLabel = p.position, durationLabel = p.duration,
        onPlayPause = { voice.toggleDraft() }, onSeek = { voice.seekDraft(it) },
        modifier = Modifier.padding(top = 6.dp),
    )
}

/**
 * Null means the controller has no entry for the language yet, which shows as Unknown rather than
 * Missing.
 */
internal fun rowState(choice: LanguageChoice?): LanguageRowState = when (choice) {
    is LanguageChoice.Ready -> LanguageRowState.OnPhone
    is LanguageChoice.Downloadable -> LanguageRowState.Download
    is LanguageChoice.Pending -> LanguageRowState.Downloading
    LanguageChoice.Missing -> LanguageRowState.Missing
    null -> LanguageRowState.Unknown
}

/**
 * The when is exhaustive, so a new VoiceLanguage needs a string resource here before it compiles.
 */
@Composable
internal fun languageName(language: VoiceLanguage): String = stringResource(
    when (language) {
        VoiceLanguage.English -> R.string.vc_lang_en
        VoiceLanguage.Malayalam -> R.string.vc_lang_ml
        VoiceLanguage.Hindi -> R.string.vc_lang_hi
        VoiceLanguage.Urdu -> R.string.vc_lang_ur
        VoiceLanguage.Arabic -> R.string.vc_lang_ar
        VoiceLanguage.Bengali -> R.string.vc_lang_bn
        VoiceLanguage.Filipino -> R.string.vc_lang_fil
    },
)

// -- Thread & home adapters --

/** One stored voice message as a thread line, drawn for the session's Viewer. */
@Composable
internal fun voiceChatLine(model: FlowModel, message: Message, play: PlayState, myName: String?): ChatLine {
    // The controller can be null, so every lookup below falls back: no prefetch, no cached shape
    // and not owned.
    val voice = model.voice
    // A line counts as mine only when its sender kind is "customer"; onVoiceAction applies the
    // same rule.
    val mine = message.senderKind == "customer"
    val line = voiceLineOf(message, model.viewer(), mine)
    val mediaId = line.mediaId
    // Warm the clip once the line has a media id.
    LaunchedEffect(mediaId) { voice?.prefetch(line) }
    // Length and bar shape as this phone has heard them, else a preview shape.
    val known = mediaId?.let { voice?.remoteDurations?.get(it) }?.takeIf { it > 0 } ?: 0L
    // Cached bars are keyed by media id. Otherwise the preview shape is derived from the message
    // id, so an unheard clip keeps one shape across recompositions.
    val bars = mediaId?.let { voice?.remoteBars?.get(it) } ?: previewBars(message.id)
    // The player's state applies to this bubble only when its key is this line's media id.
    val ours = mediaId != null && play.key == mediaId
    // The length is the cached length, 0 if unknown or non-positive, raised to the player's length
    // while this clip is loaded.
    val duration = maxOf(known, if (ours) play.durationMs else 0L)
    val lang = VoiceLanguage.ofTag(line.lang)
    // Whether this phone recorded the clip.
    val owned = voice?.store?.owns(message.clientMessageId, message.mediaIds.firstOrNull()) == true
    // A zero length shows no duration text instead of a zero label.
    val durationText = duration.takeIf { it > 0 }?.let(::durationLabel)
    // The caption depends on ownership, so the writing and type-instead phrases can differ for a
    // clip recorded on this phone.
    val caption = voiceCaption(
        line.transcript, line.transcriptStatus, owned,
        stringResource(R.string.vc_writingDown),
        stringResource(R.string.vc_typeInstead),
    )
    // The translation note needs both a translation and a recognised language tag; if the tag is
    // unknown, the note is left out.
    val translationNote = if (line.translation != null && lang != null) {
        stringResource(R.string.vc_translatedFrom, languageName(lang))
    } else null
    // This flag is toggled by VoiceAction.Original, keyed by message id. A missing entry means the
    // translation is shown.
    val showOriginal = voice?.originals?.get(message.id) == true
    // An edit counts as made if this phone edited the clip's text or the server holds a non-blank
    // corrected text.
    val edited = voice?.editedOnPhone(mediaId) == true || !message.transcript?.correctedText.isNullOrBlank()
    // Only a clip recorded here whose transcription failed with no text is marked as a failed
    // draft.
    val draftFailed = owned && line.transcriptStatus == "failed" && line.transcript.isNullOrBlank()
    // Passes the animations-off setting so the writing indicator can stay still when animations
    // are turned off.
    val writing = writingIndicator(line.transcript, line.transcriptStatus, owned, rememberAnimationsOff())
    // A sender label is shown only on the member's own lines, when it names someone else.
    val senderNote = message.senderLabel?.takeIf { mine && it.isNotBlank() && myName != null && it != myName }?.let { label ->
        stringResource(R.string.vc_memberNote, label)
    }
    // A blank time label becomes null, so the bubble shows no time at all.
    val timeLabel = muscatTime(message.sentAt).takeIf { it.isNotBlank() }
    // The arguments are positional, so their order must match VoiceBubbleUi's parameters. Progress
    // uses the cached length, not the raised one, as its fallback.
    val ui = VoiceBubbleUi(
        mine,
        line.playable,
        bars,
        durationText,
        ours && play.playing,
        ours && play.loading,
        if (mediaId != null) play.progressOf(mediaId, known) else 0f,
        if (ours) durationLabel(play.positionMs) else null,
        caption,
        line.translation,
        translationNote,
        showOriginal,
        edited,
        senderNote,
        timeLabel,
        draftFailed,
        writing,
    )
    // The chat line's text is the bubble's transcript, or empty when there is none.
    return ChatLine(ui.transcript ?: "", mine, ui, message.id, senderKind = message.senderKind)
}

/** Dispatches a voice line action to the message it names, looked up by id. */
internal fun onVoiceAction(model: FlowModel, messages: List<Message>, action: VoiceAction) {
    val voice = model.voice ?: return
    // An action naming an id not in the list is dropped.
    val m = messages.firstOrNull { it.id == action.key } ?: return
    // The line is rebuilt with the same viewer and ownership rule as voiceChatLine, so the
    // controller gets the line the bubble was drawn from.
    val line = voiceLineOf(m, model.viewer(), m.senderKind == "customer")
    when (action) {
        is VoiceAction.Toggle -> voice.toggle(line)
        is VoiceAction.Seek -> voice.seek(line, action.fraction)
        is VoiceAction.Original -> voice.originals[m.id] = voice.originals[m.id] != true
        // Falls back to the text composer.
        is VoiceAction.Type -> model.composerOpen = true
    }
}

/** Whether a message carries a voice note. */
internal fun isVoice(message: Message): Boolean = VoiceNotes.isVoice(message)

// -- The voice settings sub-screen --

@Composable
internal fun VoiceSettingsRoute(model: FlowModel, nav: RoleNav) {
    // Without a controller, the route shows a loading status screen with working Back.
    val voice = model.voice ?: run {
        StatusScreen(Remote.Loading, null, back = nav.back)
        return
    }
    // Runs once per entry to the screen: stats, language availability and the accessibility-forced
    // tap setting.
    LaunchedEffect(Unit) { voice.refreshStats(); voice.refreshLanguages(); voice.refreshAccessibility() }
    // This flag holds the delete-all confirmation. The delete only runs from its confirm callback.
    var confirm by remember { mutableStateOf(false) }

    // clipStats is a pair of clip count and total bytes.
    val (clips, bytes) = voice.clipStats
    // Zero clips gives the empty text. Otherwise a plural count is joined with megabytes to one
    // decimal in the ROOT locale: 3 clips of 5_242_880 bytes give 5_242_880 / 1_048_576 = 5.0.
    val clipsLine = when {
        clips == 0 -> stringResource(R.string.vc_p1_noClips)
        else -> stringResource(
            R.string.vc_p1_clipsSize,
            pluralStringResource(R.plurals.vc_p1_clips, clips, clips),
            "%.1f".format(java.util.Locale.ROOT, bytes / 1_048_576.0),
        )
    }
    // One row per VoiceLanguage, with the same fallbacks as the picker in the voice layer.
    val langs = VoiceLanguage.entries.map { tag ->
        LanguageRowUi(tag.code, languageName(tag), NATIVE_NAMES[tag.code] ?: tag.code, rowState(voice.languages[tag]))
    }
    // No on-device recognizer takes precedence over unknown availability; when both are fine there
    // is no note.
    val note = when {
        !voice.onDeviceAvailable -> stringResource(R.string.vc_p1_langsNone)
        !voice.languagesKnown -> stringResource(R.string.vc_p1_langsUnknown)
        else -> null
    }
    // The language list stays empty until availability is known. The keep-on-phone subtitle
    // includes the clip line only while keeping is on. Picking a language row starts its download.
    VoiceSettingsScreen(
        state = VoiceSettingsUi(
            keepOnPhone = voice.keepOnPhone,
            keepSub = if (voice.keepOnPhone) stringResource(R.string.vc_keepSub, clipsLine)
                else stringResource(R.string.vc_p1_keepSubOff),
            useBuiltIn = voice.useBuiltIn,
            recordByTap = voice.recordByTap,
            tapForced = voice.accessibilityTap,
            languages = if (voice.languagesKnown) langs else emptyList(),
            languagesNote = note,
            hasClips = clips > 0,
            confirmDeleteAll = confirm,
        ),
        onBack = nav.back,
        onKeepOnPhone = { voice.saveKeepOnPhone(it) },
        onUseBuiltIn = { voice.saveUseBuiltIn(it) },
        onRecordByTap = { voice.saveRecordByTap(it) },
        onLanguage = { tag -> VoiceLanguage.entries.firstOrNull { it.code == tag }?.let { voice.downloadLanguage(it) } },
        onDeleteAll = { confirm = true },
        onConfirmDeleteAll = { confirm = false; voice.deleteAllRecordings() },
        onCancelDeleteAll = { confirm = false },
    )
}

/** The voice setting row's value: how many clips are kept on this phone and their size. */
@Composable
internal fun voiceRowValue(model: FlowModel): String {
    // Without a controller, the row falls back to the hold-to-talk label.
    val voice = model.voice ?: return stringResource(R.string.vc_holdToTalk)
    // Stats are refreshed once per entry, so the value can lag changes made elsewhere until the
    // row is composed again.
    LaunchedEffect(Unit) { voice.refreshStats() }
    val (clips, bytes) = voice.clipStats
    // Formats the count and size the same way as the settings screen's clip line.
    return if (clips == 0) stringResource(R.string.vc_p1_noClips)
    else stringResource(
        R.string.vc_p1_clipsSize,
        pluralStringResource(R.plurals.vc_p1_clips, clips, clips),
        "%.1f".format(java.util.Locale.ROOT, bytes / 1_048_576.0),
    )
}
