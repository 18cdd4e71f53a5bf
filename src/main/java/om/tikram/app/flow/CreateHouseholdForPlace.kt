/*
 * Creates a household by name on the backend, but only while the caller is still current.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Household
import om.tikram.app.data.net.AuthIdentityChangedException

internal suspend fun FlowModel.createHouseholdForPlace(
    current: () -> Boolean,
    name: String,
): Household = if (current()) backend.home.createHousehold(name) else throw AuthIdentityChangedException()
