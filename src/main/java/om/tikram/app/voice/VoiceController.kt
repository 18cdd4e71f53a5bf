package om.tikram.app.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import om.tikram.app.BuildConfig
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.session.PrefsLocalStore
import om.tikram.app.design.HoldToTalk

/**
 * Owns one person's voice notes: the [VoiceMachine] state, the recorder, the player, the clip
 * store, the settings and the on-device recognizer. The effects of each step run here; screens
 * read the state below and call the actions.
 *
 * [session] binds the store to the verified user ([SessionCollector]); [sender] uploads and
 * posts a clip; [fetchMedia] downloads someone else's note; [questionAskId] names the question a
 * new recording answers, if any. Every call is made on the main thread.
 */
class VoiceController(
    context: Context,
    private val scope: CoroutineScope,
    session: Flow<SessionState>,
    private val sender: Sender,
    private val fetchMedia: suspend (mediaId: String) -> ByteArray,
    private val questionAskId: () -> String? = { null },
) : HoldToTalk {

    /** Whose notes are held: the verified user of one sign-in. */
    data class VoiceOwner(val userId: String, val authGeneration: Long)

    /** Uploads one clip and posts its voice message. */
    fun interface Sender {
        /**
         * Sends [audio] of [clip] with [text] for [owner] and returns the server's media id.
         * [onDifferentCanonicalAnswer] is told whether the question already holds another answer.
         */
        suspend fun send(
            clip: ClipMeta,
            audio: ByteArray,
            text: String,
            owner: VoiceOwner,
            onDifferentCanonicalAnswer: (Boolean) -> Unit,
        ): String
    }

    private val app = context.applicationContext
    private val prefs = VoicePrefs(PrefsLocalStore(app))
    private val recorder = VoiceRecorder(app)
    private val recognizer = OnDeviceRecognizer(app)
    private val questions = ClipQuestionBindings()
    private val mutableSignals = MutableSharedFlow<VoiceEffect>(extraBufferCapacity = 16)

    /** The haptics and announcements the screen performs. */
    val signals: SharedFlow<VoiceEffect> = mutableSignals

    val player = VoicePlayer(scope)

    var state: VoiceState by mutableStateOf(VoiceState.Idle)
        private set

    var transcript: TranscriptUi by mutableStateOf(TranscriptUi())

    /** The words of the clip under review, as the person edits them. */
    var draft: String by mutableStateOf("")

    /** Moves on with every take and transcription, so late results of older work are dropped. */
    var generation: Int by mutableStateOf(0)
        private set

    /** The clock reading of the last tick, for the recording's elapsed time. */
    var clock: Long by mutableStateOf(SystemClock.uptimeMillis())
        private set

    /** The live level bars of the recording, newest last. */
    val levels = mutableStateListOf<Float>()

    /** The bound owner's store; null while nobody verified is signed in. */
    var store: VoiceStore? by mutableStateOf(null)
        private set
    private var owner: VoiceOwner? = null

    var onDeviceAvailable by mutableStateOf(recognizer.available)
        private set
    var useBuiltIn by mutableStateOf(prefs.useBuiltIn)
        private set
    var keepOnPhone by mutableStateOf(prefs.keepOnPhone)
        private set
    var recordByTap by mutableStateOf(prefs.recordByTap)
        private set

    /** A screen reader is on, so the mic starts and stops by taps. */
    var accessibilityTap by mutableStateOf(false)
        private set

    /** Takes too short in a row: the toast suggests recording by tap. */
    private var tooShortRun by mutableStateOf(0)
    val tapHint: Boolean get() = !recordByTap && tooShortRun >= VoiceRules.TOO_SHORT_HINT_AFTER

    /** True while a recording started by a tap is running. */
    val tapMode: Boolean get() = (state as? VoiceState.Recording)?.mode == RecMode.Tap

    /** What each language's pack is on this phone, as far as it was reported. */
    val languages = mutableStateMapOf<VoiceLanguage, LanguageChoice>()
    var languagesKnown by mutableStateOf(false)
        private set

    /** Clips kept on this phone and their bytes. */
    var clipStats: Pair<Int, Long> by mutableStateOf(0 to 0L)
        private set

    /** Other people's notes: the length and bars measured once their file was fetched. */
    val remoteDurations = mutableStateMapOf<String, Long>()
    val remoteBars = mutableStateMapOf<String, List<Float>>()

    /** Messages whose original words, rather than the translation, are shown. */
    val originals = mutableStateMapOf<String, Boolean>()

    /** Languages already re-checked after a download gave up, and those never offered again. */
    val packRechecked = mutableSetOf<String>()
    val packSuppressed = mutableSetOf<String>()

    /** Runs before a clip is sent, e.g. to open the ask the note belongs to. */
    var beforeSend: (() -> Unit)? = null

    /** Shows the system's microphone prompt. */
    var requestMicPermission: (() -> Unit)? = null

    /** Whether the system would explain the microphone prompt, i.e. it was refused but not for good. */
    var micRationale: () -> Boolean = { true }

    /** The language the next clip is written in. */
    private var language = VoiceLanguage.of(app.resources.configuration.locales[0].toLanguageTag())
    private var barWidthDp: Float? = null

    // The take in progress.
    private var take: Take? = null
    private var ticker: Job? = null
    private val retried = mutableSetOf<String>()

    /** One recording: its file and, on a live plan, the recognizer listening along. */
    private class Take(
        val id: String,
        val file: File,
        val plan: RecognizerPlan,
        val startedAt: Long,
        val tag: String?,
    ) {
        var capture: PcmCapture? = null
        var session: RecognitionSession? = null
        val parts = TranscriptParts()
        val ended = CompletableDeferred<Unit>()
        var zeroSince: Long? = null
        var silenced = false
    }

    init {
        prefs.forgetIfAppChanged(BuildConfig.VERSION_CODE)
        refreshAccessibility()
        scope.launch { session.collect(SessionCollector(this@VoiceController)) }
    }

    // -- Gestures (HoldToTalk) --

    override fun down() = dispatch(VoiceEvent.Down(now(), granted(), deniedForGood()))

    override fun move(towardStartDp: Float, upDp: Float) = dispatch(VoiceEvent.Move(now(), towardStartDp, upDp))

    override fun up() = dispatch(VoiceEvent.Up(now()))

    override fun click() = dispatch(VoiceEvent.Click(now(), granted(), deniedForGood()))

    // -- Actions --

    fun bin() = dispatch(VoiceEvent.Bin(now()))
    fun pause() = dispatch(VoiceEvent.Pause(now()))
    fun resume() = dispatch(VoiceEvent.Resume(now()))
    fun back() = dispatch(VoiceEvent.Back(now()))
    fun undo() = dispatch(VoiceEvent.Undo)
    fun dismiss() = dispatch(VoiceEvent.Dismiss)
    fun allow() = dispatch(VoiceEvent.Allow)
    fun delete() = dispatch(VoiceEvent.Delete)
    fun send() = dispatch(VoiceEvent.Send(draft))
    fun sendWithoutText() = dispatch(VoiceEvent.Send(""))
    fun recordAgain() = dispatch(VoiceEvent.RecordAgain(now(), granted(), deniedForGood()))

    /** The system prompt answered. */
    fun permissionResult(granted: Boolean) {
        prefs.askedForMic = true
        dispatch(VoiceEvent.Permission(granted, deniedForGood = !granted && !micRationale()))
    }

    /** The app left the screen: a take ends with what it captured, and playback pauses. */
    fun onBackground() {
        player.pause()
        if (state.recorderRunning()) dispatch(VoiceEvent.Interrupted(now()))
    }

    fun setBarWidthDp(width: Float) {
        barWidthDp = width
    }

    fun refreshAccessibility() {
        val a11y = app.getSystemService(AccessibilityManager::class.java)
        accessibilityTap = a11y?.isTouchExplorationEnabled == true
    }

    /** Plays or pauses the clip under review. */
    fun toggleDraft() {
        val clip = heldClip() ?: return
        player.toggle(clip.id, File(clip.path))
    }

    fun seekDraft(fraction: Float) {
        val clip = heldClip() ?: return
        player.seek(clip.id, File(clip.path), fraction, clip.durationMs)
    }

    /** Write the clip under review again, in [next]. */
    fun changeLanguage(next: VoiceLanguage) {
        language = next
        if (state is VoiceState.Review) dispatch(VoiceEvent.Retranscribe)
    }

    /** Fetch the pack the clip under review is missing, and write the clip once it is in. */
    fun downloadLanguage() {
        val lang = transcript.language ?: language
        val tag = transcript.tag ?: return
        if (Build.VERSION.SDK_INT < RecognizerPlanner.CLIP_INPUT_MIN_SDK) return
        val g = generation
        if (recognizer.download(tag) == ModelDownload.Failed) {
            transcript = transcript.copy(status = TranscriptStatus.LanguageMissing, downloadable = false)
            return
        }
        transcript = transcript.copy(status = TranscriptStatus.Downloading)
        scope.launch { watchScheduledDownload(this@VoiceController, g, lang, SystemClock.uptimeMillis()) }
    }

    /** Fetch the pack of [lang] from the settings' language list. */
    fun downloadLanguage(lang: VoiceLanguage) {
        val choice = languages[lang] as? LanguageChoice.Downloadable ?: return
        if (Build.VERSION.SDK_INT < RecognizerPlanner.CLIP_INPUT_MIN_SDK) return
        if (recognizer.download(choice.tag) != ModelDownload.Failed) languages[lang] = LanguageChoice.Pending(choice.tag)
    }

    fun saveKeepOnPhone(on: Boolean) {
        prefs.keepOnPhone = on
        keepOnPhone = on
        onStore { saveKeepOnPhone(it, activeClipIds()) }
    }

    fun saveUseBuiltIn(on: Boolean) {
        prefs.useBuiltIn = on
        useBuiltIn = on
    }

    fun saveRecordByTap(on: Boolean) {
        prefs.recordByTap = on
        recordByTap = on
        tooShortRun = 0
    }

    fun refreshStats() = onStore { }

    fun deleteOldClips() {
        onStore { deleteOldClips(it, activeClipIds()) }
        dismiss()
    }

    fun deleteAllRecordings() = onStore { deleteAllRecordings(it, activeClipIds()) }

    /** Ask each language's pack state again. */
    fun refreshLanguages() {
        onDeviceAvailable = recognizer.available
        scope.launch {
            var known = false
            for (lang in VoiceLanguage.entries) {
                val support = supportFor(lang) ?: continue
                known = true
                languages[lang] = VoiceLocales.choose(lang, support)
            }
            languagesKnown = known
        }
    }

    /** What the recognizer has for [lang]; null below API 33, without a recognizer, or without an answer. */
    suspend fun supportFor(lang: VoiceLanguage): LanguageSupport? {
        if (Build.VERSION.SDK_INT < RecognizerPlanner.CLIP_INPUT_MIN_SDK || !recognizer.available) return null
        return withContext(Dispatchers.Main.immediate) {
            withTimeoutOrNull(SUPPORT_WAIT_MS) {
                suspendCancellableCoroutine { cont -> recognizer.support(lang.candidates.first(), SupportResumer(cont)) }
            }
        }
    }

    fun logPackSupport(lang: VoiceLanguage, support: LanguageSupport?) {
        RecognizerTrace.note("pack_support " + DownloadWait.packSupportLog(recognizer.servicePackage, support, lang).line())
    }

    /** Waiting for the pack gave up: the review offers sending the clip without words. */
    fun showSendWithoutPack(lang: VoiceLanguage, g: Int) {
        if (g != generation) return
        transcript = transcript.copy(status = TranscriptStatus.LanguageMissing, language = lang, downloadable = false)
    }

    /** The clip needs the pack [tag] of [lang]: the review offers it unless it was given up on. */
    fun offerDownload(tag: String, lang: VoiceLanguage) {
        transcript = transcript.copy(
            status = TranscriptStatus.LanguageMissing,
            language = lang,
            tag = tag,
            downloadable = DownloadWait.promptAllowed(lang.code, packSuppressed),
        )
        dispatch(VoiceEvent.Transcribed)
    }

    /** Whether the writing can be asked again from the clip on this phone. */
    val canRetranscribe: Boolean
        get() = Build.VERSION.SDK_INT >= RecognizerPlanner.CLIP_INPUT_MIN_SDK && onDeviceAvailable && useBuiltIn &&
            prefs.clipInputWorks != false

    /**
     * Writes down a decoded clip: [pcm] is streamed into the recognizer in [tag], and the review
     * gets its words, or why there are none.
     */
    fun startClip(g: Int, pcm: ShortArray, tag: String, support: LanguageSupport?, durationMs: Long) {
        if (g != generation) return
        val parts = TranscriptParts()
        transcript = transcript.copy(
            status = TranscriptStatus.Writing, text = "", tag = tag, startedAt = SystemClock.uptimeMillis(),
            language = VoiceLanguage.ofTag(tag) ?: transcript.language,
        )
        val stream = recognizer.streamPcm(tag, object : RecognitionCallbacks {
            override fun onPartial(text: String) = written(g, parts) { parts.partial(text) }
            override fun onSegment(text: String, confidence: Float?) = written(g, parts) { parts.final(text, confidence) }
            override fun onFinal(text: String) = written(g, parts) { parts.final(text) }

            override fun onEnd(error: Int, everRead: Boolean) {
                val outcome = learnClipInput(error, parts.hasWords, everRead)
                if (g != generation) return
                draft = parts.text
                transcript = transcript.copy(
                    text = parts.text,
                    status = when (outcome) {
                        RecognitionOutcome.Done ->
                            if (qualityOf(parts.meanConfidence) == TranscriptQuality.Poor) TranscriptStatus.Poor else TranscriptStatus.Ready
                        RecognitionOutcome.NoSpeech -> TranscriptStatus.NoSpeech
                        RecognitionOutcome.LanguageMissing -> TranscriptStatus.LanguageMissing
                        else -> TranscriptStatus.Failed
                    },
                    downloadable = outcome == RecognitionOutcome.LanguageMissing &&
                        VoiceLocales.choose(VoiceLanguage.ofTag(tag) ?: language, support) is LanguageChoice.Downloadable,
                )
                dispatch(VoiceEvent.Transcribed)
            }
        })
        scope.launch {
            withContext(Dispatchers.IO) {
                var from = 0
                while (from < pcm.size) {
                    val to = minOf(pcm.size, from + PCM_CHUNK)
                    stream.write(Levels.toBytes(pcm, from, to))
                    from = to
                }
            }
            stream.stop()
            // A recognizer that never answers leaves the review waiting; it is closed as failed.
            delay(durationMs + RESULT_WAIT_MS)
            if (g == generation && state is VoiceState.Transcribing && transcript.status == TranscriptStatus.Writing) {
                transcript = transcript.copy(status = TranscriptStatus.Failed)
                dispatch(VoiceEvent.Transcribed)
            }
        }
    }

    // -- Someone's voice line --

    /** Fetches and measures a line's clip ahead of a tap. */
    fun prefetch(line: VoiceLine) {
        val mediaId = line.mediaId ?: return
        if (!line.playable || mediaId in remoteDurations) return
        scope.launch { fileOf(mediaId) }
    }

    fun toggle(line: VoiceLine) {
        val mediaId = line.mediaId ?: return
        scope.launch {
            localFile(mediaId)?.let { return@launch player.toggle(mediaId, it) }
            player.loading(mediaId)
            val file = fileOf(mediaId)
            // A tap on another note while this one loaded wins.
            if (player.state.value.key != mediaId) return@launch
            if (file == null) player.failed(mediaId) else player.toggle(mediaId, file)
        }
    }

    fun seek(line: VoiceLine, fraction: Float) {
        val mediaId = line.mediaId ?: return
        val file = localFile(mediaId) ?: return
        player.seek(mediaId, file, fraction, remoteDurations[mediaId] ?: 0L)
    }

    /** Whether this phone sent the note with words changed by hand. */
    fun editedOnPhone(mediaId: String?): Boolean =
        mediaId != null && store?.metaForMedia(mediaId)?.edited == true

    // -- Owner --

    /** Binds the store to [next]; a different owner drops whatever the last one had in hand. */
    fun bindOwner(next: VoiceOwner?) {
        if (next == owner) return
        reset()
        owner = next
        val bound = next?.let { VoiceStore(app, prefs, it.userId) }
        store = bound
        clipStats = 0 to 0L
        if (bound != null) scope.launch {
            withContext(Dispatchers.IO) { sweepOnBind(bound) }
            refreshStats()
        }
    }

    /** [userId]'s sign-in [authGeneration] ended: its clips leave this phone. */
    fun signedOut(userId: String?, authGeneration: Long) {
        val signedOut = owner ?: return
        if (signedOut.userId != userId || signedOut.authGeneration != authGeneration) return
        val retired = store?.retire().orEmpty()
        bindOwner(null)
        scope.launch { cleanUpRetired(retired) }
    }

    // -- The machine --

    fun dispatch(event: VoiceEvent) {
        val config = VoiceConfig(
            tapMode = recordByTap || accessibilityTap,
            cancelDp = VoiceRules.cancelDistance(barWidthDp),
        )
        val step = VoiceMachine.reduce(state, event, config)
        val before = state
        state = step.state
        when (step.state) {
            is VoiceState.TooShort -> if (before !is VoiceState.TooShort) tooShortRun++
            is VoiceState.Sending -> tooShortRun = 0
            else -> Unit
        }
        step.effects.forEach(::run)
        if (state.recorderRunning() && ticker?.isActive != true) startTicker()
    }

    private fun run(effect: VoiceEffect) {
        when (effect) {
            VoiceEffect.StartRecorder -> startTake()
            VoiceEffect.PauseRecorder -> take?.let { it.capture?.pause() ?: recorder.pause() }
            VoiceEffect.ResumeRecorder -> take?.let { it.capture?.resume() ?: recorder.resume() }
            VoiceEffect.StopRecorder -> stopTake()
            VoiceEffect.DiscardRecorder -> discardTake()
            is VoiceEffect.Transcribe -> transcribe(effect.clip)
            is VoiceEffect.DeleteClip -> deleteClip(effect.clip)
            is VoiceEffect.Send -> sendClip(effect.clip, effect.text)
            is VoiceEffect.Announce, is VoiceEffect.Haptic -> mutableSignals.tryEmit(effect)
            VoiceEffect.RequestPermission -> {
                prefs.askedForMic = true
                requestMicPermission?.invoke()
            }
        }
    }

    private fun startTake() {
        val bound = store
        generation++
        levels.clear()
        val file = try {
            bound?.newClip()
        } catch (_: IllegalStateException) {
            null
        }
        if (file == null) return dispatch(VoiceEvent.RecorderFailed(FailReason.SaveFailed, now()))
        val plan = RecognizerPlanner.plan(facts())
        val tag = (languages[language] as? LanguageChoice.Ready)?.tag ?: language.candidates.first()
        val t = Take(file.first, file.second, plan, System.currentTimeMillis(), tag.takeIf { plan !is RecognizerPlan.Off })
        questions.capture(t.id, questionAskId())
        transcript = TranscriptUi(
            status = if (plan is RecognizerPlan.Off) TranscriptStatus.Off else TranscriptStatus.Listening,
            language = language,
            tag = t.tag,
            offReason = (plan as? RecognizerPlan.Off)?.reason,
            startedAt = SystemClock.uptimeMillis(),
            notOnThisPhone = (plan as? RecognizerPlan.Off)?.reason == OffReason.NotOnThisPhone,
        )
        val failure = when (plan) {
            RecognizerPlan.LivePcm -> {
                val stream = recognizer.streamPcm(tag, liveCallbacks(t))
                val capture = PcmCapture(stream, t.file)
                if (capture.start()) { t.capture = capture; null } else { stream.stop(); FailReason.MicBusy }
            }
            else -> recorder.start(t.file)
        }
        if (failure != null) return dispatch(VoiceEvent.RecorderFailed(failure, now()))
        recorder.onInterrupted = { dispatch(VoiceEvent.Interrupted(now())) }
        if (plan == RecognizerPlan.LiveAlongside) t.session = recognizer.listenLive(tag, liveCallbacks(t))
        take = t
    }

    private fun liveCallbacks(t: Take) = object : RecognitionCallbacks {
        override fun onPartial(text: String) = heard(t) { t.parts.partial(text) }
        override fun onSegment(text: String, confidence: Float?) = heard(t) { t.parts.final(text, confidence) }
        override fun onFinal(text: String) = heard(t) { t.parts.final(text) }

        override fun onEnd(error: Int, everRead: Boolean) {
            // A stream whose microphone never opened says nothing about clip input.
            if (t.plan == RecognizerPlan.LivePcm && t.capture != null) learnClipInput(error, t.parts.hasWords, everRead)
            t.ended.complete(Unit)
        }
    }

    private fun heard(t: Take, change: () -> Unit) {
        change()
        if (take === t) transcript = transcript.copy(text = t.parts.text)
    }

    private fun written(g: Int, parts: TranscriptParts, change: () -> Unit) {
        change()
        if (g == generation) transcript = transcript.copy(text = parts.text)
    }

    private fun stopTake() {
        val t = take ?: return dispatch(VoiceEvent.Stopped(null, transcribe = false, at = now()))
        take = null
        ticker?.cancel()
        val g = generation
        t.session?.stop()
        transcript = transcript.copy(status = if (t.plan is RecognizerPlan.Off) transcript.status else TranscriptStatus.Writing)
        scope.launch {
            // Finishing the file waits on the encoder or the recorder, so it is kept off the main thread.
            val file = withContext(Dispatchers.IO) { t.capture?.let { if (it.stop()) t.file else null } ?: recorder.stop() }
            // The last words come once the recognizer has the end of the audio.
            if (t.plan !is RecognizerPlan.Off) withTimeoutOrNull(FINAL_WAIT_MS) { t.ended.await() }
            val measured = file?.let { withContext(Dispatchers.IO) { measureClip(it) } }
            if (g != generation) return@launch
            val words = t.parts.text
            learnLive(t, measured?.second.orEmpty(), words.isNotBlank())
            val clip = measured?.let { (ms, bars) -> VoiceClip(t.id, t.file.path, ms, bars) }
            if (clip != null) saveMeta(t, clip, words)
            val status = when {
                t.plan is RecognizerPlan.Off -> TranscriptStatus.Off
                words.isNotBlank() -> TranscriptStatus.Ready
                else -> TranscriptStatus.NoSpeech
            }
            transcript = transcript.copy(text = words, status = status)
            draft = words
            dispatch(VoiceEvent.Stopped(clip, transcribe = words.isBlank() && canRetranscribe, at = now(), words = words))
        }
    }

    private fun discardTake() {
        val t = take ?: return
        take = null
        ticker?.cancel()
        generation++
        t.capture?.discard() ?: recorder.discard()
        t.session?.stop()
        t.file.delete()
        questions.forget(t.id)
    }

    private fun transcribe(clip: VoiceClip) {
        generation++
        val g = generation
        if (!canRetranscribe) {
            transcript = transcript.copy(status = TranscriptStatus.Off, offReason = (RecognizerPlanner.plan(facts()) as? RecognizerPlan.Off)?.reason)
            return dispatch(VoiceEvent.Transcribed)
        }
        transcript = TranscriptUi(status = TranscriptStatus.Writing, language = language, startedAt = SystemClock.uptimeMillis())
        scope.launch { writeDown(this@VoiceController, g, language, clip) }
    }

    private fun deleteClip(clip: VoiceClip) {
        player.release(clip.id)
        questions.forget(clip.id)
        store?.takeIf { it.isOwnerBound() }?.delete(clip.id) ?: File(clip.path).delete()
        onStore { }
    }

    private fun sendClip(clip: VoiceClip, text: String) {
        val bound = store
        val who = owner
        beforeSend?.invoke()
        scope.launch {
            try {
                if (bound == null || who == null) throw IllegalStateException("No verified owner to send as")
                val meta = bound.meta(clip.id) ?: ClipMeta(
                    clip.id, clip.durationMs, clip.bars, System.currentTimeMillis(),
                    UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                )
                val withQuestion = meta.copy(questionAskId = questions.questionFor(clip.id, meta))
                val audio = withContext(Dispatchers.IO) { readClipBytes(clip) }
                var otherAnswer = false
                val mediaId = sender.send(withQuestion, audio, text, who) { otherAnswer = it }
                withContext(Dispatchers.IO) {
                    bound.save(
                        withQuestion.copy(
                            mediaId = mediaId, sentAt = System.currentTimeMillis(), transcript = text,
                            edited = meta.transcript != null && meta.transcript != text,
                        ),
                    )
                    sweepAfterSend(bound, activeClipIds() - clip.id)
                }
                questions.forget(clip.id)
                player.release(clip.id)
                dispatch(if (otherAnswer) VoiceEvent.CanonicalAnswerExists else VoiceEvent.Sent)
                refreshStats()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                draft = text
                dispatch(VoiceEvent.SendFailed)
                // One automatic retry per clip; after that the person sends again.
                if (retried.add(clip.id)) scope.launch { scheduleAutoRetry(AUTO_RETRY_MS, this@VoiceController, clip) }
            }
        }
    }

    private fun saveMeta(t: Take, clip: VoiceClip, words: String) {
        val meta = ClipMeta(
            id = clip.id,
            durationMs = clip.durationMs,
            bars = clip.bars,
            recordedAt = t.startedAt,
            clientMediaId = UUID.randomUUID().toString(),
            clientMessageId = UUID.randomUUID().toString(),
            transcript = words.takeIf { t.plan !is RecognizerPlan.Off },
            lang = t.tag,
            questionAskId = questions.questionFor(clip.id, null),
        )
        runCatching { store?.save(meta) }
    }

    private fun startTicker() {
        ticker = scope.launch {
            while (state.recorderRunning()) {
                val at = now()
                clock = at
                val t = take
                val recording = state as? VoiceState.Recording
                if (t != null && recording != null && !recording.paused) {
                    val amplitude = t.capture?.maxAmplitude() ?: recorder.maxAmplitude()
                    // A live recognizer holding the mic leaves the recorder at zero.
                    t.zeroSince = if (amplitude == 0) t.zeroSince ?: at else null
                    if (LiveLearning.recorderSilenced(t.zeroSince, at)) t.silenced = true
                    levels.add(Levels.level(amplitude))
                    if (levels.size > VoiceRules.BARS) levels.removeAt(0)
                }
                dispatch(VoiceEvent.Tick(at))
                delay(TICK_MS)
            }
        }
    }

    // -- What this phone's recognizer was found to do --

    private fun facts() = RecognizerFacts(
        builtInOn = useBuiltIn,
        sdk = Build.VERSION.SDK_INT,
        onDeviceAvailable = recognizer.available,
        serviceBroken = prefs.serviceFailures >= SERVICE_BROKEN_AFTER,
        clipInputWorks = prefs.clipInputWorks,
        liveWorks = prefs.liveWorks,
    )

    /** Counts a recognizer read of PCM for or against clip input and the service; returns its outcome. */
    private fun learnClipInput(error: Int, words: Boolean, everRead: Boolean): RecognitionOutcome {
        val outcome = if (error == 0) {
            if (words) RecognitionOutcome.Done else RecognitionOutcome.NoSpeech
        } else {
            clipResultOf(error, words, everRead)
        }
        when (outcome) {
            RecognitionOutcome.Done -> {
                prefs.clipInputWorks = true
                prefs.clipIgnoredStrikes = 0
                prefs.serviceFailures = 0
            }
            RecognitionOutcome.ClipInputIgnored -> {
                prefs.clipIgnoredStrikes += 1
                if (prefs.clipIgnoredStrikes >= LiveLearning.STRIKES) prefs.clipInputWorks = false
            }
            RecognitionOutcome.Failed -> prefs.serviceFailures += 1
            else -> Unit
        }
        return outcome
    }

    /** Judges the live-alongside route by one take. */
    private fun learnLive(t: Take, bars: List<Float>, heardWords: Boolean) {
        if (t.plan != RecognizerPlan.LiveAlongside) return
        val verdict = LiveLearning.judge(
            prefs.liveStrikes,
            heardWords,
            clipHadSpeech = bars.any { it >= LiveLearning.SPEECH_LEVEL },
            recorderSilenced = t.silenced,
        )
        prefs.liveStrikes = verdict.strikes
        verdict.liveWorks?.let { prefs.liveWorks = it }
    }

    // -- Helpers --

    private fun now() = SystemClock.uptimeMillis()

    private fun granted() =
        ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** Refused before and the system would no longer explain: only the settings can grant it. */
    private fun deniedForGood() = !granted() && prefs.askedForMic && !micRationale()

    private fun heldClip(): VoiceClip? = when (val s = state) {
        is VoiceState.Transcribing -> s.clip
        is VoiceState.Review -> s.clip
        is VoiceState.Sending -> s.clip
        is VoiceState.Cancelled -> s.clip
        else -> null
    }

    /** The clips the machine still holds, which no sweep may delete. */
    private fun activeClipIds(): Set<String> = setOfNotNull(heldClip()?.id, take?.id)

    /** Runs [work] on the bound owner's store off the main thread, then reloads the stats. */
    private fun onStore(work: (Pair<VoiceOwner, VoiceStore>) -> Unit) {
        val captured = (owner ?: return) to (store ?: return)
        scope.launch {
            clipStats = withContext(Dispatchers.IO) {
                work(captured)
                loadStats(captured)
            }
        }
    }

    private fun localFile(mediaId: String): File? {
        val bound = store ?: return null
        return bound.byMediaId(mediaId)?.let { bound.fileOf(it.id) }
            ?: bound.cached(mediaId).takeIf { it.isFile }
    }

    /** The clip of [mediaId] on this phone, fetched and measured when it is not here yet. */
    private suspend fun fileOf(mediaId: String): File? {
        val captured = (owner ?: return null) to (store ?: return null)
        localFile(mediaId)?.let { return it }
        return try {
            val bytes = fetchMedia(mediaId)
            withContext(Dispatchers.IO) {
                writeFetchedFile(captured, mediaId, bytes)?.also { file ->
                    val (ms, bars) = measureClip(file)
                    remoteDurations[mediaId] = ms
                    remoteBars[mediaId] = bars
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /** Drops the take, the playback and the machine's state. */
    private fun reset() {
        discardTake()
        player.stop()
        generation++
        state = VoiceState.Idle
        transcript = TranscriptUi()
        draft = ""
    }

    private companion object {
        const val TICK_MS = 50L
        const val SUPPORT_WAIT_MS = 5_000L
        const val FINAL_WAIT_MS = 3_000L
        const val RESULT_WAIT_MS = 10_000L
        const val AUTO_RETRY_MS = 4_000L
        const val SERVICE_BROKEN_AFTER = 3
        /** Samples handed to the recognizer per write: a quarter second. */
        const val PCM_CHUNK = 4_000
    }
}
