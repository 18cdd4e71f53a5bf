package om.tikram.app.data.model

/** Display state for the vendor history panel. */
data class HistoryView(
    val phase: HistoryPhase,
    val happened: String = "",
    val early: Boolean = false,
    val summary: String? = null,
    val approved: String? = null,
    val revisitPro: String? = null,
    val revisitSent: Boolean = false,
)
