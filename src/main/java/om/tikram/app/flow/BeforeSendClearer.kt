package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult
import om.tikram.app.voice.VoiceController

/** Cleans up voice beforeSend hook when the voice layer leaves composition. */
internal class BeforeSendClearer(private val voice: VoiceController) : DisposableEffectResult {
    override fun dispose() {
        // Nulled so the controller keeps no hook from a disposed composition.
        voice.beforeSend = null
    }
}
