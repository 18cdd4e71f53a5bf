/*
 * Bundles a fixed set of display values into one immutable data class, so updates go through
 * copy() and equality compares every field.
 */
package om.tikram.app.feature.job

/**
 * Only the first seven parameters lack defaults; the rest default to null, false, true or 24, and
 * every amount and time value is held as a ready-made String with no parsing here.
 */
data class DoneUiState(
    val tech: TechUi,
    val time: String,
    val checklist: List<String>,
    val guaranteeUntil: String,
    val amount: String,
    val cardLast4: String,
    val holdUntil: String,
    val awaitingConfirm: Boolean = false,
    val canConfirm: Boolean = true,
    val ownerName: String? = null,
    val showPrices: Boolean = true,
    val jobRef: String? = null,
    val guaranteeDays: Int? = null,
    val payFailure: String? = null,
    val paymentMissing: Boolean = false,
    val diagnosisVisitAmount: String? = null,
    val diagnosisVisitWithExtras: Boolean = false,
    val diagnosisRule: String? = null,
    val jobDonePhase: String? = null,
    val checkDueAt: String? = null,
    val finalDueAt: String? = null,
    val proReplyDueAt: String? = null,
    val returnStartAt: String? = null,
    val returnEndAt: String? = null,
    val checkSuggestedHours: Int = 24,
    val payoutFrozen: Boolean = false,
    val jobDoneResolution: String? = null,
    val directPay: DirectPayUi? = null,
)
