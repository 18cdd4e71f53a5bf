/*
 * Compose disposal result that clears the model's voice-answer question id when its effect is
 * disposed.
 */
package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult

internal class VoiceAnswerQuestionDisposer(private val model: FlowModel) : DisposableEffectResult {
    override fun dispose() {
        model.voiceAnswerQuestionId = null
    }
}
