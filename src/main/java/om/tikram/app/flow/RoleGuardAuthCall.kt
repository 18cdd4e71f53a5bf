/*
 * Runs the HouseholdRoleGuard role refresh inside model.backend.ask.withAuthGeneration, keyed to
 * the saved-home authority's auth generation, and passes on the same currency check and active
 * role.
 */
package om.tikram.app.flow

internal class RoleGuardAuthCall(
    private val model: FlowModel,
    private val authority: SavedHomesAuthority,
    private val isCurrent: () -> Boolean,
    private val activeRole: HouseholdRole,
) {
    suspend operator fun invoke() {
        model.backend.ask.withAuthGeneration(authority.authGeneration) {
            HouseholdRoleGuard(isCurrent, model, authority, activeRole)()
        }
    }
}
