package om.tikram.app.feature.job

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.Untranslated
import om.tikram.app.design.AppLanguage
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LinkText
import om.tikram.app.design.OutlineButton
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.SmallText
import om.tikram.app.design.TikramCard
import om.tikram.app.feature.voice.MicPermissionDialog
import om.tikram.app.voice.OnDeviceRecognizer
import om.tikram.app.voice.RecognitionCallbacks
import om.tikram.app.voice.RecognitionSession
import om.tikram.app.voice.VoicePlayer
import om.tikram.app.voice.VoiceRecorder
import java.io.File
import java.util.Locale

/** Languages whose readers are told when a note was left untranslated. */
internal val UNTRANSLATED_NOTE_LANGUAGES = setOf("en")

/**
 * The line to show under [note] when its words were left untranslated for a [language] reader, or null.
 */
internal fun untranslatedNoteLine(note: JobNote, language: String): Int? {
    val reason = note.untranslated() ?: return null
    // Only readers whose app language is in the set see the line.
    if (AppLanguage.fromDevice(language) !in UNTRANSLATED_NOTE_LANGUAGES) return null
    return when (reason) {
        Untranslated.Unavailable -> R.string.jn_untranslated
        Untranslated.ContactDetail -> R.string.jn_untranslated_contact
    }
}

/**
 * What a note shows: its words, a line when they were left untranslated, and for a translated note the language it
 * came from, with a tap that swaps to the original words.
 */
@Composable
fun NoteWords(note: JobNote) {
    val original = note.originalWords()
    // Keyed on the note's id and both texts, so the toggle goes back to the translation whenever a
    // poll brings changed words for this note.
    var showOriginal by remember(note.id, note.text, note.textOriginal) { mutableStateOf(false) }
    // Falls back to the translated text when there are no original words, even if the toggle is
    // on.
    val shown = if (showOriginal && original != null) original else note.text
    // A note with no words, such as a voice note without a transcript, shows no body line.
    if (!shown.isNullOrBlank()) BodyText(shown)
    // Say so when the words could not be given in the reader's language.
    untranslatedNoteLine(note, AppLanguage.fromDeviceLocale(ConfigurationCompat.getLocales(LocalConfiguration.current)[0]))?.let {
        SmallText(stringResource(it), muted = true)
    }
    if (original != null) {
        // A missing source language is shown as English.
        BodyText(stringResource(R.string.vc_translatedFrom, stringResource(AppLanguage.nativeName(note.textLang ?: "en"))), muted = true)
        LinkText(stringResource(if (showOriginal) R.string.mtr_show_translation else R.string.mtr_show_original), { showOriginal = !showOriginal })
    }
}

/**
 * The notes on a job: the list, polled while shown, and a typed, dictated or recorded note to send.
 */
@Composable
fun JobNotesPanel(
    jobKey: String,
    /** Names the voice send button. Blank if the peer has no name on file yet. */
    peerFirstName: String,
    load: suspend () -> List<JobNote>,
    sendText: suspend (String) -> Unit,
    sendVoice: suspend (File, String) -> Unit,
    audioOf: suspend (JobNote) -> ByteArray,
    /** Wraps each send and reports whether it went; by default it just sends. */
    guard: suspend (Boolean, suspend () -> Unit) -> Boolean = { _, send -> send(); true },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Not keyed on jobKey, so they outlive a job switch; the dispose step below stops them when
    // the job changes.
    val recorder = remember { VoiceRecorder(context) }
    val player = remember { VoicePlayer(scope) }

    // All draft state is keyed on jobKey, so a different job starts with an empty box, no clip and
    // no pending mic action.
    var notes by remember(jobKey) { mutableStateOf<List<JobNote>>(emptyList()) }
    var text by remember(jobKey) { mutableStateOf("") }
    var reviewClip by remember(jobKey) { mutableStateOf<File?>(null) }
    var recording by remember(jobKey) { mutableStateOf(false) }
    var dictating by remember(jobKey) { mutableStateOf(false) }
    var busy by remember(jobKey) { mutableStateOf(false) }
    var error by remember(jobKey) { mutableStateOf(false) }
    var dictated by remember(jobKey) { mutableStateOf("") }
    val dictation = remember(jobKey) { mutableStateOf<RecognitionSession?>(null) }
    /** the action to run once the mic permission comes back granted */
    var pending by remember(jobKey) { mutableStateOf<(() -> Unit)?>(null) }
    /** open while a pre-prompt is on screen; holds the action to run if the ask goes ahead */
    var explain by remember(jobKey) { mutableStateOf<(() -> Unit)?>(null) }

    fun stopDictate() {
        dictation.value?.stop()
        dictation.value = null
        dictating = false
    }

    /** Runs [action] at once if the mic is granted; otherwise opens the pre-prompt holding it. */
    fun withMic(action: () -> Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        when (micStep(granted)) {
            MicStep.Run -> action()
            MicStep.Explain -> explain = action
        }
    }

    // The waiting action runs from the result callback, once the permission comes back granted.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val resume = pending
        pending = null
        if (granted && resume != null) resume()
    }
    /** closes the pre-prompt and asks for the mic, keeping [resume] to run once granted */
    val allowMic: (() -> Unit) -> Unit = { resume ->
        explain = null
        pending = resume
        askMic.launch(Manifest.permission.RECORD_AUDIO)
    }
    explain?.let { resume ->
        Dialog(onDismissRequest = { explain = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Choosing to type only closes the prompt and drops the waiting action.
            JobNotesMicExplainer(onAllow = { allowMic(resume) }, onType = { explain = null })
        }
    }

    // Runs when the job changes or the panel leaves, stopping the recorder, the live dictation and
    // playback.
    DisposableEffect(jobKey) {
        onDispose {
            recorder.stop()
            dictation.value?.stop()
            player.stop()
            reviewClip = null
        }
    }

    // Poll so that notes from either side show up while the panel is open.
    LaunchedEffect(jobKey) {
        while (isActive) {
            // The first load runs at once, then one every 8 seconds. A failed load keeps the last
            // list and only sets the error line.
            try {
                notes = load()
                error = false
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                error = true
            }
            delay(8_000)
        }
    }

    TikramCard(padding = 16.dp, spacing = 14.dp) {
        BodyText(stringResource(R.string.jn_title))

        if (notes.isEmpty()) BodyText(stringResource(R.string.jn_empty), muted = true)

        notes.forEach { note ->
            Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A note from the other side with a missing or blank first name is labelled with
                // the panel title text.
                val who = if (note.mine) stringResource(R.string.jn_you) else note.firstName.orEmpty().ifBlank { stringResource(R.string.jn_title) }
                BodyText(who)
                if (note.voice) {
                    BodyText(stringResource(R.string.jn_voice_mark))
                    NoteWords(note)
                    if (note.mediaId != null) {
                        OutlineButton(stringResource(R.string.jn_play), {
                            scope.launch {
                                try {
                                    // One cache file per note id, refetched and overwritten on
                                    // each tap.
                                    val clip = File(context.cacheDir, "job-note-${note.id}.m4a")
                                    clip.writeBytes(audioOf(note))
                                    // Keyed by note id, while the review clip uses the "review"
                                    // key, so the two are told apart.
                                    player.toggle(note.id, clip)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (_: Exception) {
                                    // A clip that cannot be fetched just does not play.
                                }
                            }
                        }, iconName = IconName.mic)
                    }
                } else {
                    NoteWords(note)
                }
            }
        }

        // Announce the recording state.
        if (recording) BodyText(stringResource(R.string.jn_recording), muted = true)
        if (reviewClip != null) {
            // A recorded clip waits for review; nothing leaves until send is tapped.
            BodyText(stringResource(R.string.jn_review), muted = true)
        }
        // Dictation runs in silence, so say that it is on; the transcript grows in the box as it goes.
        if (dictating) BodyText(stringResource(R.string.jn_dictating), muted = true)
        if (error) BodyText(stringResource(R.string.jn_failed))

        if (reviewClip == null) {
            // The box is hidden while a clip waits for review and locked while sending or
            // recording.
            Field(stringResource(R.string.jn_hint), text, { text = it }, enabled = !busy && !recording)
        }

        Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                recording -> OutlineButton(stringResource(R.string.jn_stop), {
                    // The stopped recording moves straight into review instead of being sent.
                    val clip = recorder.stop()
                    recording = false
                    reviewClip = clip
                }, iconName = IconName.mic)

                reviewClip != null -> {
                    // The clip can be played back before it is sent.
                    val clipToPlay = reviewClip
                    OutlineButton(
                        stringResource(R.string.jn_play),
                        { if (clipToPlay != null) player.toggle("review", clipToPlay) },
                        iconName = IconName.mic,
                    )
                    PrimaryButton(
                        if (peerFirstName.isBlank()) stringResource(R.string.jn_send_voice_noname) else stringResource(R.string.jn_send_voice, peerFirstName),
                        {
                            // Reads the clip at tap time and does nothing if it was already sent
                            // or deleted.
                            val draft = reviewClip ?: return@PrimaryButton
                            scope.launch {
                                busy = true
                                try {
                                    // The first argument is true for a voice send. Only when the
                                    // guard reports the send went are the clip deleted and the
                                    // draft cleared; otherwise the clip stays for another try.
                                    if (guard(true) { sendVoice(draft, dictated) }) {
                                        draft.delete()
                                        reviewClip = null
                                        dictated = ""
                                        // Reloads at once so the new note shows without waiting
                                        // for the next poll.
                                        notes = load()
                                        error = false
                                    }
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (_: Exception) {
                                    error = true
                                } finally {
                                    // Re-enables the buttons whatever the outcome, including a
                                    // failed reload.
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy, iconName = IconName.mic,
                    )
                    GhostButton(stringResource(R.string.jn_delete), {
                        reviewClip?.delete()
                        reviewClip = null
                        dictated = ""
                    }, enabled = !busy)
                }

                else -> {
                    OutlineButton(stringResource(R.string.jn_voice), {
                        withMic {
                            // Dictation is stopped first so recording and dictation never hold the
                            // mic together.
                            stopDictate()
                            // One draft file is reused; it is deleted first so an earlier
                            // recording cannot stay in it.
                            val clip = File(context.cacheDir, "job-note-draft.m4a")
                            clip.delete()
                            // A null result from start means recording began; any other result
                            // leaves the panel as it was.
                            if (recorder.start(clip) == null) {
                                recording = true
                                dictated = ""
                                error = false
                            }
                        }
                    }, iconName = IconName.mic, enabled = !busy)
                    // Dictation uses on-device recognition only and writes into the text box.
                    OutlineButton(
                        stringResource(if (dictating) R.string.jn_stop else R.string.jn_dictate),
                        {
                            if (dictating) {
                                stopDictate()
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                withMic {
                                    // The recognizer gets the device locale's language tag, or
                                    // "en" if the tag is blank.
                                    dictation.value = OnDeviceRecognizer(context).listenLive(Locale.getDefault().toLanguageTag().ifBlank { "en" }, object : RecognitionCallbacks {
                                        // Each partial replaces the whole box, overwriting
                                        // anything typed.
                                        override fun onPartial(transcript: String) {
                                            text = transcript
                                        }
                                        override fun onFinal(transcript: String) {
                                            // A blank final result keeps the last partial in the
                                            // box.
                                            if (transcript.isNotBlank()) text = transcript
                                        }
                                        override fun onFailed(message: String) {
                                            stopDictate()
                                            error = true
                                        }
                                    })
                                    dictating = true
                                }
                            }
                        },
                        iconName = IconName.chat, enabled = !busy,
                    )
                    PrimaryButton(stringResource(R.string.jn_send_text), {
                        // Whitespace alone is never sent; the button is also disabled while the
                        // box is blank.
                        val words = text.trim()
                        if (words.isEmpty()) return@PrimaryButton
                        scope.launch {
                            busy = true
                            try {
                                // Dictation is stopped before sending so the session no longer
                                // feeds the box that is about to be cleared.
                                stopDictate()
                                // The box is only cleared when the guard reports the text went;
                                // otherwise the words stay for another try.
                                if (guard(false) { sendText(words) }) {
                                    text = ""
                                    notes = load()
                                    error = false
                                }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                error = true
                            } finally {
                                busy = false
                            }
                        }
                    }, enabled = !busy && text.isNotBlank(), iconName = IconName.chat)
                }
            }
        }
    }
}

/** Whether a mic action can run at once or first needs the pre-prompt. */
fun micStep(granted: Boolean): MicStep = if (granted) MicStep.Run else MicStep.Explain

/** The pre-prompt before the mic permission is asked: allow, or go on typing. */
@Composable
fun JobNotesMicExplainer(onAllow: () -> Unit, onType: () -> Unit) {
    MicPermissionDialog(false, onAllow, onType)
}
