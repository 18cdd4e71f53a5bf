package om.tikram.app.feature.job

import om.tikram.app.design.TimelineItem

/** Tracking screen state the composables render from. */
data class TrackingUiState(
    val tech: TechUi,
    val eta: String,
    val distance: TrackingDistanceLine,
    val timeline: List<TimelineItem>,
    val callAvailable: Boolean = true,
    val messageAvailable: Boolean = true,
    /** Printed job reference; null when not available. */
    val jobRef: String? = null,
    /**
     * Customer-acknowledged direct payment: the who/how strip, or absent for a card job. See [directPayUi].
     */
    val directPay: DirectPayUi? = null,
)
