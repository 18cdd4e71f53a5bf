/*
 * Pairs a DescribeFollowMarks with six of its fields, each defaulting to the value in last.
 */
package om.tikram.app.feature.ask

/**
 * copy(last = m) keeps the existing tail and versions, because copy passes current values instead
 * of re-reading the defaults.
 */
data class DescribeFollowSeen(
    val last: DescribeFollowMarks,
    val tail: String? = last.tail,
    val typed: String? = last.typed,
    val typedFailedClientId: String? = last.typedFailedClientId,
    val questionVersion: Long? = last.questionVersion,
    val summaryVersion: String? = last.summaryVersion,
    val recoveryVersion: String? = last.recoveryVersion,
)
