/*
 * Four mutually exclusive states for a technician roster: Loading, Unavailable, Empty or Ready.
 */
package om.tikram.app.feature.pro

enum class ProTechnicianRosterUiState {
    Loading,
    Unavailable,
    Empty,
    Ready,
}
