/*
 * Links one event's answer (ask, message, optional revision) to a Disposition and its ProofKind,
 * with an optional rule key and SHA-256 hash.
 */
package om.tikram.app.data.model

data class ReclassificationAnswerApplicability(
    val eventId: String,
    val questionAskId: String,
    val answerMessageId: String,
    val answerRevisionId: String?,
    val disposition: Disposition,
    val proofKind: ProofKind,
    val ruleKey: String?,
    val ruleSha256: String?,
) {
    enum class Disposition { RETAINED, SUPERSEDED, UNRESOLVED }

    /**
     * A separate type from Disposition, though both have an UNRESOLVED constant.
     */
    enum class ProofKind {
        EXACT_CANONICAL_IDENTITY,
        REVIEWED_INCOMPATIBILITY,
        UNRESOLVED,
    }
}
