/*
 * When a Compose effect leaves, the disposal discards the recorder, stops any dictation session,
 * pauses the player and deletes the file held for review.
 */
package om.tikram.app.feature.job

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File
import om.tikram.app.voice.RecognitionSession
import om.tikram.app.voice.VoicePlayer
import om.tikram.app.voice.VoiceRecorder

internal class JobNotesDisposable(
    private val recorder: VoiceRecorder,
    private val dictate: MutableState<RecognitionSession?>,
    private val player: VoicePlayer,
    private val review: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Dictation and review may be unset; the safe calls skip them while their state holds
        // null.
        recorder.discard(); dictate.value?.stop()
        player.pause(); review.value?.delete()
    }
}
