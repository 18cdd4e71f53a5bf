/*
 * Decides whether a new set of follow marks has changed since the last seen state, and folds marks
 * into that state. Call describeFollowMoves with the current seen value first, then replace that
 * value with seen.after(next) so the next comparison uses memory that includes these marks.
 */
package om.tikram.app.feature.ask

fun describeFollowMoves(
    seen: DescribeFollowSeen?,
    next: DescribeFollowMarks,
): Boolean {
    // With nothing seen yet, any marks count as movement.
    if (seen == null) return true
    val prev = seen.last
    // Thinking, error and server-wait changes count only while no summary is shown.
    val statusMoved = !next.summaryShown
    // A question version counts only when it is strictly higher; a null is treated as
    // Long.MIN_VALUE, so a null never beats a stored version.
    return isFresh(next.tail, seen.tail) ||
        isFresh(next.typed, seen.typed) ||
        isFresh(next.typedFailedClientId, seen.typedFailedClientId) ||
        (next.voice && !prev.voice) ||
        (next.photo && !prev.photo) ||
        (next.photoOpens && !prev.photoOpens) ||
        (next.questionVersion ?: Long.MIN_VALUE) > (seen.questionVersion ?: Long.MIN_VALUE) ||
        isFresh(next.summaryVersion, seen.summaryVersion) ||
        isFresh(next.recoveryVersion, seen.recoveryVersion) ||
        (statusMoved &&
            ((next.thinking && !prev.thinking) ||
                isFresh(next.errorLine, prev.errorLine) ||
                (next.serverWait != ServerWait.None && prev.serverWait == ServerWait.None)))
}

/**
 * A null value is never fresh; for example "b" after "a" is fresh, but "a" after "a" is not.
 */
private fun isFresh(now: String?, before: String?): Boolean = now != null && now != before

/**
 * A null field in next keeps the old value instead of erasing it, and questionVersion keeps the
 * maximum, so 3 followed by 2 stays 3.
 */
fun DescribeFollowSeen?.after(next: DescribeFollowMarks): DescribeFollowSeen =
    DescribeFollowSeen(
        last = next,
        tail = next.tail ?: this?.tail,
        typed = next.typed ?: this?.typed,
        typedFailedClientId = next.typedFailedClientId ?: this?.typedFailedClientId,
        questionVersion = listOfNotNull(next.questionVersion, this?.questionVersion).maxOrNull(),
        summaryVersion = next.summaryVersion ?: this?.summaryVersion,
        recoveryVersion = next.recoveryVersion ?: this?.recoveryVersion,
    )
