package om.tikram.app.feature.match

/**
 * Outcome of a tap on a review scope chip.
 */
enum class ReviewChipTap {
    /** The tap points at a different scope. */
    Switch,

    /** The tap points at the scope already showing. */
    AlreadyShowing,

    /** The chip itself is disabled. */
    Disabled,
}
