package om.tikram.app.voice

import kotlinx.coroutines.delay

/**
 * The one-shot auto-retry of a failed send: after [wait] ms, resend [clip]
 * iff the controller's CURRENT Review is still that clip with `sendFailed`
 * latched.
 */
internal suspend fun scheduleAutoRetry(wait: Long, controller: VoiceController, clip: VoiceClip) {
    delay(wait)
    // The state is re-read after the delay because it may have changed while waiting.
    val now = controller.state
    if (now is VoiceState.Review && now.sendFailed && now.clip.id == clip.id) {
        // Resends the controller's draft as it is now, not as it was before the wait.
        controller.dispatch(VoiceEvent.Send(controller.draft))
    }
}
