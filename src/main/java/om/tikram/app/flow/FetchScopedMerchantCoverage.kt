/*
 * Runs fetchMerchantCoverage through withBusinessHoursRequest, bound to the scope's auth
 * generation, its context key and a check that the scope is still current.
 */
package om.tikram.app.flow

import om.tikram.app.feature.roles.ProMeStatusScope

internal suspend fun fetchScopedMerchantCoverage(model: FlowModel, requestScope: ProMeStatusScope) =
    withBusinessHoursRequest(
        model.backend.ask,
        requestScope.authGeneration,
        requestScope.contextKey,
        { isCurrentProMeScope(model, requestScope) },
    ) { fetchMerchantCoverage(model) }
