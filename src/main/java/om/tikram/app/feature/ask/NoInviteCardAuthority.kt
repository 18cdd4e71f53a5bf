/*
 * Bundles the verified user, context, thread, transcript epochs, card epoch, round and job spec
 * into one value that every no-invite card operation receives.
 */
package om.tikram.app.feature.ask

data class NoInviteCardAuthority(
    val verifiedUserId: String,
    val authGeneration: Long,
    val contextKey: String,
    val contextSelectionVersion: Long,
    val threadId: String,
    val askFromSeq: Long,
    val transcriptEpoch: List<Pair<String, Long>>,
    val localCardEpoch: String,
    val roundId: String,
    val jobId: String?,
    val jobSpecId: String,
    val jobSpecVersion: Long
)
