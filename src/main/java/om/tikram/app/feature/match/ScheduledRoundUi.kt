package om.tikram.app.feature.match

/**
 * What one future round reads as, now that it's offloaded to a card strip and the old
 * inline status line is gone. Both strings are final display text (the caller formats
 * the kickoff and resolves resources), keeping this module free of java.time:
 * [label] is the count while some Trip members haven't
 * voted (pending, or right after voting before the quorum share arrives), [note] the
 * result summary (shared, or settled for anyone). The chips speak ONE truth: Trip
 * members (Captain included) wait for the group; a host out of the Trip schedules
 * knowing this round is theirs alone. [nowLabel], when set, drops the "Now" chip beside
 * the round's own chips; [busy] disables firing while the round's doc is in flight.
 */
data class ScheduledRoundUi(
    val label: String,
    val note: String?,
    val nowLabel: String?,
    val busy: Boolean = false,
)
