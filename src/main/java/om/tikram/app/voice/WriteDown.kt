/*
 * Decodes a recorded clip with AudioDecode.pcm16k on Dispatchers.IO, then uses the language's
 * support to start recognition, offer a pack download, or mark the language missing. A failed
 * decode or a missing language sets the transcript status and dispatches Transcribed.
 */
package om.tikram.app.voice

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes [clip] and starts transcribing it, or offers the language pack it needs.
 */
internal suspend fun writeDown(
    controller: VoiceController,
    g: Int,
    language: VoiceLanguage,
    clip: VoiceClip,
) {
    val pcm = withContext(Dispatchers.IO) { AudioDecode.pcm16k(File(clip.path)) }
    // A changed generation means this clip is stale, so the result is dropped without touching the
    // transcript.
    if (g != controller.generation) return
    // A null decode marks the transcript Failed with empty text and still dispatches Transcribed.
    if (pcm == null) {
        RecognizerTrace.note("recogniser could not read the clip")
        controller.transcript = controller.transcript.copy(status = TranscriptStatus.Failed, text = "")
        controller.dispatch(VoiceEvent.Transcribed)
        return
    }
    val support = controller.supportFor(language)
    if (g != controller.generation) return
    // Pending and Downloadable both lead to offerDownload; only Ready starts recognition.
    when (val choice = VoiceLocales.choose(language, support)) {
        is LanguageChoice.Ready ->
            controller.startClip(g, pcm, choice.tag, support, clip.durationMs)
        is LanguageChoice.Pending -> controller.offerDownload(choice.tag, language)
        is LanguageChoice.Downloadable -> controller.offerDownload(choice.tag, language)
        // Missing records LanguageMissing with downloadable set to false.
        LanguageChoice.Missing -> {
            controller.transcript =
                controller.transcript.copy(status = TranscriptStatus.LanguageMissing, downloadable = false)
            controller.dispatch(VoiceEvent.Transcribed)
        }
    }
}
