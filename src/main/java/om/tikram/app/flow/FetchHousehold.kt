package om.tikram.app.flow

import om.tikram.app.data.model.Household

/**
 * A null household passes through, but a mismatched household throws instead.
 */
suspend fun fetchHousehold(model: FlowModel, householdId: String): Household? {
    val household = model.backend.home.household()
    // A loaded household must belong to the requested scope.
    if (household != null && household.id != householdId) {
        throw IllegalArgumentException("Household scope mismatch")
    }
    return household
}
