package om.tikram.app.flow

import om.tikram.app.data.model.JobCard
import om.tikram.app.data.net.AuthIdentityChangedException

internal suspend fun loadAwardedJobCardWithAuth(
    model: FlowModel,
    scope: AwardedJobCardReadScope,
): JobCard {
    // Checking first means a scope that is already stale never sends the request.
    if (!model.isCurrentProScope(scope)) throw AuthIdentityChangedException()
    val card = model.backend.pro.jobCard(scope.jobId)
    // The signed-in identity may have changed while the request was in flight.
    if (!model.isCurrentProScope(scope)) throw AuthIdentityChangedException()
    return card
}
