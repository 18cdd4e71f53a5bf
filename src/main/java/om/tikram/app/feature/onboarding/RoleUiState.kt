/*
 * Role picker state holding one selection, which starts as Customer.
 */
package om.tikram.app.feature.onboarding

internal data class RoleUiState(
    val selected: Role = Role.Customer,
)
