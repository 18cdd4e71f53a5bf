/*
 * Sends an invite body for a household to the backend and returns the invitation it gives back.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.InviteBody

suspend fun inviteMember(model: FlowModel, householdId: String, body: InviteBody): HouseholdInvitation =
    model.backend.home.inviteMember(householdId, body)
