/*
 * Immutable staff home UI state with its tab list; sending and report default to false, and both
 * waiting texts default to null.
 */
package om.tikram.app.feature.roles

data class StaffHomeUiState(
    val greetingName: String?,
    val sub: String?,
    val visit: StaffVisit?,
    val baytiLine: String?,
    val tabs: List<RoleTab>,
    val sending: Boolean = false,
    val report: Boolean = false,
    val waitingTitle: String? = null,
    val waitingNote: String? = null,
)
