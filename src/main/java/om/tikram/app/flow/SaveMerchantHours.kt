/*
 * Writes hours through the backend and returns the backend's resulting hours.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.MerchantHours

internal suspend fun saveMerchantHours(
    model: FlowModel,
    hours: MerchantHours,
): MerchantHours = model.backend.pro.saveMerchantHours(hours)
