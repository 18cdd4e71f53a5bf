/*
 * Cancels one pending household invitation, identified by its code, through the backend.
 */
package om.tikram.app.flow

suspend fun cancelPendingInvitation(model: FlowModel, householdId: String, code: String) {
    model.backend.home.cancelInvitation(householdId, code)
}
