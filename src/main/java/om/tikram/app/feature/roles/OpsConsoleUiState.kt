/*
 * Immutable state holding a role, tab labels, a selected index, loading and failed flags, and the
 * item list.
 */
package om.tikram.app.feature.roles

data class OpsConsoleUiState(
    val role: String,
    val tabs: List<String>,
    val selected: Int,
    val loading: Boolean,
    val failed: Boolean,
    val items: List<OpsItemUi>
)
