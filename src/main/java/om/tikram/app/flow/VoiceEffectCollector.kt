package om.tikram.app.flow

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import om.tikram.app.voice.Announcement
import om.tikram.app.voice.HapticKind
import om.tikram.app.voice.VoiceEffect

/**
 * Services [VoiceEffect]s from the voice layer: haptic feedback on the view for
 * haptics and a TalkBack announcement for accessibility.
 */
internal class VoiceEffectCollector(
    private val view: View,
    private val announce: Map<Announcement, String>,
) : FlowCollector<VoiceEffect> {
    override suspend fun emit(value: VoiceEffect) {
        when (value) {
            is VoiceEffect.Haptic -> {
                val constant = when (value.kind) {
                    HapticKind.Light -> HapticFeedbackConstants.KEYBOARD_TAP
                    HapticKind.Medium -> HapticFeedbackConstants.VIRTUAL_KEY
                    // REJECT exists only from API 30 (R); older devices fall back to LONG_PRESS.
                    HapticKind.Error ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            HapticFeedbackConstants.REJECT
                        } else {
                            HapticFeedbackConstants.LONG_PRESS
                        }
                }
                // The boolean result is ignored, so a view that declines haptics gives no signal.
                view.performHapticFeedback(constant)
            }
            is VoiceEffect.Announce -> {
                // An Announcement with no entry in the map is dropped and nothing is spoken.
                announce[value.kind]?.let { view.announceForAccessibility(it) }
            }
            // The controller hands the layer only haptics and announcements; it runs the rest itself.
            else -> Unit
        }
    }
}
