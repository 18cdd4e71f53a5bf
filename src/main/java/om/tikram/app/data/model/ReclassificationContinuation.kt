package om.tikram.app.data.model

/**
 * Decoded reclassification continuation marker. The tuple is one continuation record;
 * the app never invents a missing field.
 */
data class ReclassificationContinuation(
    val eventId: String,
    val jobSpecId: String,
    val specVersion: Int,
    val oldProblemPath: String,
    val newProblemPath: String,
    val actorUserId: String,
    val origin: Origin,
) {
    /**
     * Only these two origins decode; any other origin string makes the whole marker null.
     */
    enum class Origin {
        CUSTOMER_CORRECTION,
        PRO_SUGGESTION,
    }
}
