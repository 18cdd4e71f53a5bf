package om.tikram.app.notify

/**
 * Until initialized, diff records statuses but emits no events.
 */
data class SeenState(
    val initialized: Boolean = false,
    val jobStatuses: Map<String, String> = emptyMap(),
    val leadStatuses: Map<String, String> = emptyMap(),
    // Payment intents being watched for a payout, by intent id.
    val intents: Map<String, WatchedIntent> = emptyMap(),
)
