package om.tikram.app.flow

import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.SessionState

/**
 * Submits a newly created Pro inside the request context named by [contextKey].
 */
suspend fun FlowModel.submitAddProCreated(
    contextKey: String,
    body: MerchantIn,
    idempotencyKey: String,
    generation: Int,
    sessionAtStart: SessionState?,
    contextVersion: Long,
): UserContext = backend.ask.withRequestContext(contextKey) {
    // Runs inside the request context named by contextKey, which is also passed on to the submit
    // request itself.
    submitAddProRequest(body, idempotencyKey, generation, sessionAtStart, contextKey, contextVersion)
}
