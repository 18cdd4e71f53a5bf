package om.tikram.app.flow

/**
 * Refreshes the cached role context from the backend. Nothing is written once the request is no longer
 * current, or when the loaded household is not the one the saved-home authority refers to.
 */
internal class HouseholdRoleGuard(
    private val isCurrent: () -> Boolean,
    private val model: FlowModel,
    private val authority: SavedHomesAuthority,
    private val activeRole: HouseholdRole,
) {
    suspend operator fun invoke() {
        if (!isCurrent()) return
        val households = model.backend.home.households()
        val household = model.backend.home.household()
        // Checked again because the request may have been superseded while both backend reads were
        // suspended.
        if (!isCurrent()) return
        // A missing household or a different household id leaves all three role fields untouched.
        val freshHousehold = household?.takeIf { it.id == authority.householdId } ?: return
        model.roles.households = households
        model.roles.access = householdAccess(activeRole, memberOf(freshHousehold.members, authority.userId))
        model.roles.accessKey = authority.contextKey
    }
}
