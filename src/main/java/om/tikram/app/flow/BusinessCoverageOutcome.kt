package om.tikram.app.flow

import om.tikram.app.data.model.MerchantCoverage
import om.tikram.app.data.model.MerchantCoverageIn

/** Saves the merchant coverage while [current] still confirms the same selection. */
internal suspend fun businessCoverageOutcome(
    model: FlowModel,
    generation: Long,
    key: String?,
    current: () -> Boolean,
    body: MerchantCoverageIn,
): MerchantCoverage = withBusinessHoursRequest(model.backend.ask,
    generation,
    key!!,
    current,
    { model.backend.pro.saveMerchantCoverage(body) },
)
