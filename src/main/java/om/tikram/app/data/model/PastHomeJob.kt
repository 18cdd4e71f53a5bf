package om.tikram.app.data.model

/**
 * A completed home job of a household.
 */
data class PastHomeJob(
    val householdId: String,
    val jobId: String,
    val label: String,
    val whenLabel: String,
    val category: String,
    val leaf: String? = null,
    /** Months since completion. */
    val monthsAgo: Int,
    val lifeLowMonths: Int? = null,
    val lifeHighMonths: Int? = null,
    val withinGuarantee: Boolean = false,
    val proName: String? = null,
)
