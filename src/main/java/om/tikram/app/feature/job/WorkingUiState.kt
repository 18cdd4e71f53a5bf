package om.tikram.app.feature.job

import om.tikram.app.design.TimelineItem

/**
 * UI state of a job while it is being worked on, before or after the work has
 * started ([workStarted]).
 */
data class WorkingUiState(
    val tech: TechUi,
    val since: String?,
    val timeline: List<TimelineItem>,
    /** A pending change order, if any. */
    val changeOrder: PendingChangeOrderUi? = null,
    /** Whether a call can be answered. */
    val callAvailable: Boolean = false,
    /** The job reference, if known. */
    val jobRef: String? = null,
    /** Whether the work has started. */
    val workStarted: Boolean = true,
    /** Direct payment details, if any. */
    val directPay: DirectPayUi? = null,
)
