package om.tikram.app.flow

/** Result of a support contact action: a number to open, no number, closed, or failed. */
sealed interface OpsContactOutcome {
    /**
     * Only this outcome carries a phone number to open.
     */
    data class Number(val phone: String) : OpsContactOutcome
    data object NoNumber : OpsContactOutcome
    data object Closed : OpsContactOutcome
    data object Failed : OpsContactOutcome
}
