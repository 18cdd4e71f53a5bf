/*
 * Holds the notifications step, starting at Ask, and a pro flag.
 */
package om.tikram.app.feature.onboarding

internal data class NotificationsUiState(
    val step: NotificationsStep = NotificationsStep.Ask,
    val pro: Boolean = false,
)
