/*
 * Fetches merchant coverage from the backend's pro API and returns the result unchanged.
 */
package om.tikram.app.flow

internal suspend fun fetchMerchantCoverage(model: FlowModel) = model.backend.pro.merchantCoverage()
