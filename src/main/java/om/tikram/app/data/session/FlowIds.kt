package om.tikram.app.data.session

/** The ids of an in-progress flow, stored and read by key through [read] and
 *  [write].
 *
 *  [contextKey] scopes the whole set to an auth context; [belongsTo] checks it. */
data class FlowIds(
    val jobId: String? = null,
    val roundId: String? = null,
    val paymentIntentId: String? = null,
    val chosenOfferId: String? = null,
    val invitationId: String? = null,
    val verifiedJobId: String? = null,
    val notHimJobId: String? = null,
    val followed: String? = null,
    /** Stored as "true" when set; any other stored value reads as false. */
    val awaitingRelease: Boolean = false,
    val jobRef: String? = null,
    /** The auth-context key this set was written under. */
    val contextKey: String? = null,
    /** A safety hold's id, and the context that opened it. */
    val safetyHold: String? = null,
    val safetyHoldContext: String? = null,
    /** The Describe screen path a flow-gate job-problem launch returns to. */
    val describeGateProblemPath: String? = null,
) {
    /** True only when this set was written under [activeKey]. An unscoped set
     *  (no context) belongs to nobody. */
    fun belongsTo(activeKey: String?): Boolean =
        contextKey != null && activeKey != null && contextKey == activeKey

    /** True when any flow field is set; [contextKey] and the safety-hold
     *  fields alone do not count. */
    fun hasFlow(): Boolean = jobId != null || roundId != null || paymentIntentId != null ||
        chosenOfferId != null || invitationId != null || verifiedJobId != null ||
        notHimJobId != null || followed != null || awaitingRelease || jobRef != null ||
        describeGateProblemPath != null

    /** This set when it holds no flow or belongs to [activeKey]; otherwise an
     *  empty set. With no active key, a describe-gate problem path is kept
     *  together with its non-blank context key. */
    fun scopedTo(activeKey: String?): FlowIds {
        // A set with no flow comes back unchanged, so a context key or safety hold from another
        // context survives.
        if (!hasFlow()) return this
        if (belongsTo(activeKey)) return this
        // With no active key only the describe-gate path and its context key survive. Example:
        // jobId "j1", path "p", contextKey "k", active key null gives FlowIds(contextKey = "k",
        // describeGateProblemPath = "p").
        val unscopedDescribeGate = activeKey == null &&
            describeGateProblemPath != null && !contextKey.isNullOrBlank()
        return if (unscopedDescribeGate) {
            FlowIds(contextKey = contextKey, describeGateProblemPath = describeGateProblemPath)
        } else {
            // Everything is dropped here, the safety-hold fields included.
            FlowIds()
        }
    }

    companion object {
        /**
         * These key names must match those in write; a key spelled differently in one place reads
         * back as null.
         */
        fun read(get: (String) -> String?) = FlowIds(
            jobId = get("job_id"),
            roundId = get("round_id"),
            paymentIntentId = get("payment_intent_id"),
            chosenOfferId = get("chosen_offer_id"),
            invitationId = get("invitation_id"),
            verifiedJobId = get("verified_job_id"),
            notHimJobId = get("not_him_job_id"),
            followed = get("followed"),
            awaitingRelease = get("awaiting_release") == "true",
            jobRef = get("job_ref"),
            contextKey = get("context_key"),
            safetyHold = get("safety_hold"),
            safetyHoldContext = get("safety_hold_context"),
            describeGateProblemPath = get("describe_gate_problem_path"),
        )

        /** Writes every field through [put]; a null value clears its key, and
         *  awaitingRelease is written as "true" or null. */
        fun write(ids: FlowIds, put: (key: String, value: String?) -> Unit) {
            // Every key is written, so a null field removes its stored record and writing
            // FlowIds() clears the whole set.
            put("job_id", ids.jobId)
            put("round_id", ids.roundId)
            put("payment_intent_id", ids.paymentIntentId)
            put("chosen_offer_id", ids.chosenOfferId)
            put("invitation_id", ids.invitationId)
            put("verified_job_id", ids.verifiedJobId)
            put("not_him_job_id", ids.notHimJobId)
            put("followed", ids.followed)
            // False is stored as absence, which read turns back into false.
            put("awaiting_release", if (ids.awaitingRelease) "true" else null)
            put("job_ref", ids.jobRef)
            put("context_key", ids.contextKey)
            put("safety_hold", ids.safetyHold)
            put("safety_hold_context", ids.safetyHoldContext)
            put("describe_gate_problem_path", ids.describeGateProblemPath)
        }
    }
}
