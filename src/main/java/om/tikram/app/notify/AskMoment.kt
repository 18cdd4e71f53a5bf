package om.tikram.app.notify

/**
 * The moments at which the app asks for notification permission.
 */
sealed interface AskMoment {
    /** A round just went out to at least one invited pro. */
    data class RoundStarted(val invitedCount: Int) : AskMoment {
        /**
         * A count of zero or less throws IllegalArgumentException, so an empty round is never an
         * ask moment.
         */
        init { require(invitedCount > 0) }
    }

    /** The leads screen was opened. */
    data object LeadsOpened : AskMoment
}
