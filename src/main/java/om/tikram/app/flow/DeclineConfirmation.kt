package om.tikram.app.flow

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * An inline "are you sure?" held for one request: [ask] arms it for a job, [take] consumes it
 * for the same job only, [clear] drops it. A screen remembers one per destructive action.
 */
class DeclineConfirmation {
    /** The job the confirm is armed for, or null when none is. */
    var jobId by mutableStateOf<String?>(null)
        private set

    /** Arms the confirm for [jobId], replacing any other. */
    fun ask(jobId: String) {
        this.jobId = jobId
    }

    /** True, and disarmed, when the confirm was armed for [jobId]; false otherwise. */
    fun take(jobId: String): Boolean {
        if (this.jobId != jobId) return false
        this.jobId = null
        return true
    }

    fun clear() {
        jobId = null
    }
}
