package om.tikram.app.flow

// State of the pro technician roster read.
//
// This is deliberately not the transport result. A completed backend read can
// be empty because the workspace truly has no technicians, while transport
// failures and invalid rows are represented by Unavailable.
enum class ProTechnicianRosterState {
    /** No backend read has completed for the current authenticated context yet. */
    Loading,

    /** Transport failed or unusable provider rows prevent technician resolution. */
    Unavailable,

    /** The read succeeded and truly returned no technicians. */
    Empty,

    /** The read succeeded and returned usable technicians. */
    Ready,
}
