/*
 * Loads a home's members from the backend, passing only the home's id.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HouseholdMember

suspend fun fetchHomeMembers(model: FlowModel, home: Home): List<HouseholdMember> =
    model.backend.home.homeMembers(home.id)
