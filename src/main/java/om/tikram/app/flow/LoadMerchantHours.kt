/*
 * Fetches the merchant's hours from the backend; the result is nullable.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.MerchantHours

internal suspend fun loadMerchantHours(model: FlowModel): MerchantHours? =
    model.backend.pro.merchantHours()
