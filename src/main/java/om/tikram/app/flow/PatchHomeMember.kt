/*
 * Sends a patch for one member, keyed by the home's id and member id, returning the backend's
 * member.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeMemberPatch
import om.tikram.app.data.model.HouseholdMember

suspend fun patchHomeMember(model: FlowModel, home: Home, id: String, patch: HomeMemberPatch): HouseholdMember =
    model.backend.home.patchHomeMember(home.id, id, patch)
