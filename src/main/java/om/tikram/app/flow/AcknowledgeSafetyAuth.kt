/*
 * Acknowledges a safety event under the auth generation captured in the request scope. It runs
 * commitSafetyAck inside backend.ask.withAuthGeneration, so the call is tied to that generation,
 * and passes every argument through unchanged.
 */
package om.tikram.app.flow

internal suspend fun FlowModel.acknowledgeSafetyAuth(
    requestScope: PendingSend.Scope,
    safetyEventId: String,
    attempt: FlowModel.SafetyAckAttempt,
    onAccepted: () -> Unit,
    requestSpec: String,
    locationEpoch: Long,
    locationVersion: Int?,
) {
    backend.ask.withAuthGeneration(requestScope.authGeneration) {
        commitSafetyAck(
            safetyEventId = safetyEventId,
            attempt = attempt,
            onAccepted = onAccepted,
            requestScope = requestScope,
            requestSpec = requestSpec,
            locationEpoch = locationEpoch,
            locationVersion = locationVersion,
        )
    }
}
