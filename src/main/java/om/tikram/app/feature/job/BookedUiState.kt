package om.tikram.app.feature.job

import om.tikram.app.design.TimelineItem

/** The UI state of the booked screen. */
data class BookedUiState(
    val tech: TechUi,
    val slot: String,
    val doorCode: String,
    val steps: List<TimelineItem>,
    val whatsAppCopy: Boolean,
    /** Whether sharing is available on this device. */
    val shareAvailable: Boolean = true,
    /** Where the booker's home is, if known; `null` when not available. */
    val home: BookedHomeUi? = null,
    val jobRef: String? = null,
    /** The pending direct-pay card, or null when there is none. */
    val directPay: DirectPayUi? = null,
)
