package om.tikram.app.voice

import kotlinx.coroutines.flow.FlowCollector
import om.tikram.app.data.repo.SessionState

/**
 * Keeps the [VoiceController]'s owner binding in step with the session:
 * while someone is signed in the controller is bound to their
 * (userId, authGeneration); with no verified user the binding is cleared.
 */
internal class SessionCollector(private val controller: VoiceController) : FlowCollector<SessionState> {
    override suspend fun emit(session: SessionState) {
        val verifiedUserId = session.verifiedUserId
        // A null verifiedUserId binds null, which clears the owner. Each binding pairs the user id
        // with that session's authGeneration.
        controller.bindOwner(
            verifiedUserId?.let {
                VoiceController.VoiceOwner(it, session.authGeneration)
            }
        )
    }
}
