/*
 * Fetches merchant capabilities from the backend's pro API and returns the result unchanged.
 */
package om.tikram.app.flow

internal suspend fun fetchMerchantCapabilities(model: FlowModel) = model.backend.pro.merchantCapabilities()
