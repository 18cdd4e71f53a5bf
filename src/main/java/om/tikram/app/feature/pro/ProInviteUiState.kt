package om.tikram.app.feature.pro

import androidx.compose.ui.text.AnnotatedString

/**
 * Read model for the Pro invitation screen.
 */
data class ProInviteUiState(
    val merchant: MerchantUi,
    /** Invite amount; may be null. */
    val amount: String?,
    val timer: String,
    val symptom: String,
    val diagnosis: AnnotatedString?,
    val asset: String,
    val photos: List<LeadPhoto>,
    /** Answered questions as label/value pairs. */
    val answered: List<Pair<String, String>>,
    val hidden: List<Pair<String, String>>,
    val askAvailable: Boolean = true,
    val rejectAvailable: Boolean = true,
    val acceptAvailable: Boolean = true,
    val quote: Boolean = false,
    val notifications: Boolean = true,
    val transcripts: List<String> = emptyList(),
    val urgentBrief: String? = null,
    val answerNotice: String? = null,
    /** Scope for the decline/busy copy; null = unscoped. */
    val declineBusyScope: String? = null,
    /** The decline/busy helper line. */
    val declineBusyUntilLine: String? = null,
    /** Whether a decline is being sent. */
    val declineSending: Boolean = false,
    val declineError: String? = null,
    val invitationId: String = "",
    val jobSummary: String? = null,
    val sameVisit: List<SameVisitLeadUi> = emptyList(),
) {
    /** The no-price line shows only when Accept is unavailable and the answer notice is
     *  absent. */
    val showsNoPriceLine: Boolean get() = !acceptAvailable && answerNotice == null
}
