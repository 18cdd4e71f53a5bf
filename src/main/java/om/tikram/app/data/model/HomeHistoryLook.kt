package om.tikram.app.data.model

/**
 * One household's history look: its matches and where the user stands on them.
 */
data class HomeHistoryLook(
    val householdId: String,
    val specId: String,
    val classification: String,
    val matches: List<HomeHistoryMatch>,
    val summary: String? = null,
    val approvedSummary: String? = null,
    val optedIn: Boolean = false,
    val declined: Boolean = false,
    val damageAnswered: Boolean = false,
    val damageNote: String? = null,
    val summarySkipped: Boolean = false,
    val revisitChoice: String? = null,
)
