package om.tikram.app.feature.job

/** The Jobs screen's state. [live] may be null.
 *  [notifications] is whether push alerts can reach this device.
 *
 *  [open] lists requests that have not finished; empty by default. */
data class JobsUiState(
    val tab: Int,
    val active: List<JobCardUi>,
    val past: List<PastJobUi>,
    val live: String?,
    val load: JobsLoad = JobsLoad.Ready,
    val stale: Boolean = false,
    val notifications: Boolean = false,
    val open: List<OpenRequestUi> = emptyList(),
)
