package om.tikram.app.flow

/**
 * The values a pre-ask assessment was derived from. [matches] holds only while
 * every one of them is still the same.
 */
data class ProblemCorrectionFence(
    val actorId: String,
    val authGeneration: Long,
    val contextKey: String,
    val selectionVersion: Long,
    val threadId: String,
    val askFromSeq: Long,
    val specId: String?,
    val specVersion: Int?,
    val askSendEpoch: Long
) {
    /**
     * Blank ids and keys are rejected when the fence is built, so a fence holding them never
     * exists to be matched.
     */
    init {
        require(actorId.isNotBlank())
        require(contextKey.isNotBlank())
        require(threadId.isNotBlank())
        require(askFromSeq >= 0)
        // A specId, when given, must not be blank.
        require(specId?.isNotBlank() != false)
        // A specVersion may be set only together with a specId.
        require(specId != null || specVersion == null)
        require(specVersion?.let { it >= 0 } != false)
    }

    /**
     * Data-class equality compares all nine fields, so even a changed askSendEpoch fails the
     * match.
     */
    fun matches(current: ProblemCorrectionFence): Boolean = this == current
}
