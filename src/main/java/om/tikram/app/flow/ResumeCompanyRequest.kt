/*
 * Calls the backend's pro resumeCompany method and returns Unit, discarding any result.
 */
package om.tikram.app.flow

internal suspend fun resumeCompanyRequest(model: FlowModel) {
    model.backend.pro.resumeCompany()
}
