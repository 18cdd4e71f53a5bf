/*
 * Builds notifications UI state, passing true only when role is Pro.
 */
package om.tikram.app.feature.onboarding

internal fun notificationsUiState(
    step: NotificationsStep,
    role: Role,
) = NotificationsUiState(step, role == Role.Pro)
