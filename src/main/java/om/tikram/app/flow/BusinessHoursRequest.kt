package om.tikram.app.flow

import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.repo.AskRepository

/**
 * Runs one business-settings read or write under the auth [generation] and the context
 * [contextKey] it was asked in; when [stillCurrent] no longer holds, before or after the call, the
 * result is refused as belonging to another account or context.
 */
suspend fun <T> AskRepository.withBusinessHoursRequest(
    generation: Long,
    contextKey: String,
    stillCurrent: () -> Boolean,
    action: suspend () -> T,
): T = withAuthGeneration(generation) {
    withRequestContext(contextKey) {
        if (!stillCurrent()) throw AuthIdentityChangedException()
        action().also { if (!stillCurrent()) throw AuthIdentityChangedException() }
    }
}
