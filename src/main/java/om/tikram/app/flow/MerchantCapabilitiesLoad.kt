/*
 * Exposes the backend's merchant capabilities fetch as a suspend function returning
 * MerchantCapabilities.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.MerchantCapabilities

internal class MerchantCapabilitiesLoad(
    private val model: FlowModel,
) : suspend () -> MerchantCapabilities {
    override suspend fun invoke() = model.backend.pro.merchantCapabilities()
}
