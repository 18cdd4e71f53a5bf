package om.tikram.app.flow

/** The status line shown for an invite round. */
enum class OfferLine {
    /** The round is open with minutes still left. */
    MinutesLeft,

    /** No time left, or the round has closed, with at least one offer in. */
    AllIn,
}
