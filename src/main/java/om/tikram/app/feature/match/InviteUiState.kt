package om.tikram.app.feature.match

import om.tikram.app.design.MapDot

/**
 * Only invited, sub, criteria, privacy and dots must be given; the defaults describe a plain
 * Inviting screen with no thread, scheduled round or notices.
 */
data class InviteUiState(
    val invited: Int?,
    val sub: String?,
    val criteria: List<String>,
    val privacy: String,
    val dots: List<MapDot>,
    val noOffers: NoOffersUi? = null,
    val phase: InviteDisplayPhase = InviteDisplayPhase.Inviting,
    val roundLine: String? = null,
    val showThread: Boolean = false,
    val canAskAgain: Boolean = false,
    val otherSlots: List<String>? = null, // slot labels; null when absent
    val askingAgain: Boolean = false,
    val requoteNotice: String? = null,
    val scheduled: ScheduledRoundUi? = null,
    /** Whether the round is cancelled; hides the round actions. */
    val cancelled: Boolean = false,
) {
    /** Round actions are shown unless the round is cancelled. */
    val showRoundActions: Boolean get() = !cancelled
}
