/*
 * Immutable set of text, flags, a ServerWait value and version markers; since every property is a
 * val, a changed state comes from copy().
 */
package om.tikram.app.feature.ask

/**
 * Every property defaults to null, false or ServerWait.None, so DescribeFollowMarks() gives an
 * empty state.
 */
data class DescribeFollowMarks(
    val tail: String? = null,
    val typed: String? = null,
    val typedFailedClientId: String? = null,
    val voice: Boolean = false,
    val photo: Boolean = false,
    val photoOpens: Boolean = false,
    val thinking: Boolean = false,
    val errorLine: String? = null,
    val serverWait: ServerWait = ServerWait.None,
    val questionVersion: Long? = null,
    val summaryVersion: String? = null,
    val recoveryVersion: String? = null,
    val summaryShown: Boolean = false,
)
