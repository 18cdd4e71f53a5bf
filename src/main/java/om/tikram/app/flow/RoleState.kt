package om.tikram.app.flow

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import om.tikram.app.data.model.HouseholdSummary

/**
 * Role context — the signed-in user's households, the active household's access, the technician's
 * job under assessment, the verified-job set, and a per-merchant cache of known job ids.
 */
class RoleState {
    var households by mutableStateOf<List<HouseholdSummary>>(emptyList())
    var access by mutableStateOf(HouseholdAccess.FULL)
    /**
     * The saved-home authority key that [access] was reconciled against.
     */
    var accessKey by mutableStateOf<String?>(null)
    var techJobId by mutableStateOf<String?>(null)
    var techBusy by mutableStateOf(false)
    var staffBusy by mutableStateOf(false)
    val verifiedJobs = mutableStateListOf<String>()
    var approvalJobId by mutableStateOf<String?>(null)
    var staffAskBusy by mutableStateOf(false)
    var leadsTab by mutableStateOf(LeadTab.New)
    private val knownJobsByHome: MutableMap<String, List<String>> = mutableMapOf()   // job ids per merchant, most recent first
    var knownJobsTick by mutableIntStateOf(0)            // bumped on any change so Compose observes the map
    val knownJobs get() = knownJobsByHome

    /** Remember a merchant's job id (most recent first, de-duplicated), then bump the tick. */
    fun rememberJob(merchantId: String?, jobId: String?) {
        // Null ids are ignored and leave the tick unchanged.
        if (merchantId == null || jobId == null) return
        val existing = knownJobsByHome[merchantId].orEmpty()
        if (existing.firstOrNull() == jobId) return   // already most-recent — nothing to change
        // Example: with [b, a, c], remembering a gives [a, b, c].
        knownJobsByHome[merchantId] = listOf(jobId) + existing.filter { it != jobId }
        knownJobsTick++
    }

    /**
     * A null or unknown merchant gives an empty list.
     */
    fun jobsFor(merchantId: String?): List<String> = merchantId?.let { knownJobsByHome[it] } ?: emptyList()

    /**
     * Leaves households, access, verified jobs and the known-job cache as they are.
     */
    fun clearFlow() {
        techJobId = null; techBusy = false
        staffBusy = false
        approvalJobId = null; staffAskBusy = false
        leadsTab = LeadTab.New
    }

    /**
     * Access goes back to FULL with no key, so it is no longer tied to any saved-home authority.
     */
    fun clearAll() {
        clearFlow(); verifiedJobs.clear()
        // The tick is bumped because clearing the plain map alone is not observed by Compose.
        knownJobsByHome.clear(); knownJobsTick++
        households = emptyList(); access = HouseholdAccess.FULL
        accessKey = null
    }
}
