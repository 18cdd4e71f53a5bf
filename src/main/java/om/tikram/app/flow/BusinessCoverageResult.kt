package om.tikram.app.flow

import om.tikram.app.data.model.MerchantCoverage

/** Loads the merchant coverage while [current] still confirms the same selection. */
internal suspend fun businessCoverageResult(
    model: FlowModel,
    generation: Long,
    key: String,
    current: () -> Boolean,
): MerchantCoverage = withBusinessHoursRequest(model.backend.ask,
    generation,
    key,
    current,
    { model.backend.pro.merchantCoverage() },
)
