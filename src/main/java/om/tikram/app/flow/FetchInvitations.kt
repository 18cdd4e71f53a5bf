/*
 * Lists the invitations the backend holds for the given household id.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.HouseholdInvitation

suspend fun fetchInvitations(model: FlowModel, householdId: String): List<HouseholdInvitation> =
    model.backend.home.invitations(householdId)
