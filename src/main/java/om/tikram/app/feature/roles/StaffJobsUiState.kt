package om.tikram.app.feature.roles

/** Jobs feed / list state. */
data class StaffJobsUiState(
    val tab: Int,
    val today: List<StaffJobCard>,
    val past: List<StaffJobCard>,
    val owner: String,
    val tabs: List<RoleTab>,
    val loading: Boolean = false,
)
