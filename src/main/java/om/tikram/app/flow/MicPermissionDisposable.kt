package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult
import om.tikram.app.voice.VoiceController

/** Tears down the VoiceController mic-permission bridge when the voice layer leaves composition. */
internal class MicPermissionDisposable(private val voice: VoiceController) : DisposableEffectResult {
    override fun dispose() {
        // Drops the controller's reference to this composition's requester and resets the
        // rationale check to always true.
        voice.requestMicPermission = null
        voice.micRationale = MicRationaleAlways
    }
}
