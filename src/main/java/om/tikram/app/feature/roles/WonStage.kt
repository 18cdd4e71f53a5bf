package om.tikram.app.feature.roles

/**
 * Where a won job is in its lifecycle.
 */
enum class WonStage {
    /**
     * Reordering these entries changes their ordinals and any ordinal-based comparisons.
     */
    Checking,
    Unassigned,
    Assigned,
    OnTheWay,
    AtTheDoor,
    InProgress,
    Done,
    Cancelled,
    OnHold,
}
