package om.tikram.app.data.model

/**
 * A prior job of a household, matched to the home it's about.
 */
data class HomeHistoryMatch(
    val householdId: String,
    val jobId: String,
    /** Short, human label for the prior job. */
    val label: String,
    /** Human-readable date phrase for the prior job. */
    val whenLabel: String,
    /** Whether the prior job is still within its guarantee. */
    val withinGuarantee: Boolean = false,
    /** Optional name of the pro who did the prior job. */
    val proName: String? = null,
    /** Optional number of months since the prior job. */
    val monthsAgo: Int? = null,
)
