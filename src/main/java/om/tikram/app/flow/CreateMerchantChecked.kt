package om.tikram.app.flow

import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.repo.SessionState

/**
 * Creates the merchant only while the attempt is still current, and rejects
 * the response if the attempt stopped being current in the meantime.
 */
private suspend fun FlowModel.createMerchantChecked(
    body: MerchantIn,
    key: String,
    attempt: Int,
    sessionAtStart: SessionState?,
    entryOwner: String?,
    flowGeneration: Long,
): UserContext {
    if (!submitAddProIsCurrentAttempt(attempt, sessionAtStart, entryOwner, flowGeneration)) {
        throw AuthIdentityChangedException()
    }
    val response = backend.pro.createMerchant(body, key)
    // A response that arrives after the attempt stopped being current is not returned, so callers
    // never apply a result from a superseded attempt.
    if (!submitAddProIsCurrentAttempt(attempt, sessionAtStart, entryOwner, flowGeneration)) {
        throw AuthIdentityChangedException()
    }
    return response
}

/** The request half of [submitAddProCreated], checked against the attempt that started it. */
internal suspend fun FlowModel.submitAddProRequest(
    body: MerchantIn,
    idempotencyKey: String,
    generation: Int,
    sessionAtStart: SessionState?,
    contextKey: String,
    contextVersion: Long,
) = createMerchantChecked(body, idempotencyKey, generation, sessionAtStart, contextKey, contextVersion)
