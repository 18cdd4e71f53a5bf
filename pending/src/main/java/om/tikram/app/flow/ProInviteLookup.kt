package om.tikram.app.flow

import om.tikram.app.data.model.ProMe
import om.tikram.app.feature.roles.ProMeStatusScope

// Reads ProMe for the invite route through the business-hours request, bound to
// the request scope's auth generation and context key.
suspend fun proInviteLookup(
    backend: FlowModel,
    requestScope: ProMeStatusScope,
): ProMe =
    withBusinessHoursRequest(
        ask = backend.backend.ask,
        authGeneration = requestScope.authGeneration,
        contextKey = requestScope.contextKey,
        currentScope = { proInviteCurrentInviteScope(backend, requestScope) },
        body = proInviteAskBody(backend),
    )
