/*
 * Leads screen state in which header and body must be supplied, tab starts at 0 and the new, sent
 * and won lists start empty. Pause scope and end default to null, and stale and canResumeCompany
 * default to false.
 */
package om.tikram.app.feature.roles

data class ProLeadsUiState(
    val header: LeadsHeaderUi,
    val body: LeadsBody,
    val tab: Int = 0,
    val newLeads: List<NewLeadUi> = emptyList(),
    val sent: List<SentLeadUi> = emptyList(),
    val won: List<WonJobUi> = emptyList(),
    val stale: Boolean = false,
    val pauseScope: String? = null,
    val pauseUntil: String? = null,
    val canResumeCompany: Boolean = false
)
