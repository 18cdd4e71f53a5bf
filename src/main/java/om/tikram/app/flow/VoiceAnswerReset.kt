package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult

// Clear the voice answer question id when the effect is disposed.
class VoiceAnswerReset(private val model: FlowModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, dropping the id.
     */
    override fun dispose() {
        model.voiceAnswerQuestionId = null
    }
}
