/*
 * Turns CMF objects into reclassification continuation markers and answer-applicability rows, then
 * checks them against a chat thread and job spec. Both decoders give null rather than a partial
 * value when any field is missing, malformed or breaks a rule, and they turn a thrown CmfException
 * into null too. The check reads the thread's continuation and the spec's rows, compares them with
 * the current answer identities, and returns UNKNOWN at the first failed check.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfException
import om.tikram.app.data.cmf.CmfObject

/**
 * Projection guard: any absent, invalid, duplicated, identity-mismatched, or non-equivalent
 * datum yields UNKNOWN.
 */
fun checkReclassificationProjection(
    thread: ChatThread,
    spec: JobSpec,
    currentAnswers: List<ReclassificationAnswerIdentity>,
): ReclassificationProjectionCheck {
    val continuation = thread.reclassificationContinuation
        ?: return ReclassificationProjectionCheck.UNKNOWN
    val rows = spec.answerApplicability
        ?: return ReclassificationProjectionCheck.UNKNOWN
    val canonicalPath = spec.slots["problem.path"]?.text
    // The thread must be a request tied to the spec's job, and the spec must still be collecting
    // and carry a version. The continuation must point at this spec and its current problem.path.
    // Its version may lag the spec's but not lead it: specVersion 3 passes against spec version 5,
    // while 6 does not.
    val equivalentCurrentSpec =
        thread.kind == "request" &&
            !thread.jobRef.isNullOrBlank() &&
            thread.jobRef == spec.jobRef &&
            spec.status == "collecting" &&
            canonicalPath != null &&
            canonicalPath == continuation.newProblemPath &&
            continuation.jobSpecId == spec.id &&
            spec.version != null &&
            continuation.specVersion <= spec.version &&
            continuation.specVersion >= 2 &&
            continuation.oldProblemPath != continuation.newProblemPath &&
            continuation.oldProblemPath.isNotBlank() &&
            continuation.newProblemPath.isNotBlank()
    if (!equivalentCurrentSpec) {
        return ReclassificationProjectionCheck.UNKNOWN
    }

    // Every row must belong to this continuation event, with exactly one row per ask.
    if (rows.any { it.eventId != continuation.eventId }) {
        return ReclassificationProjectionCheck.UNKNOWN
    }
    // Grouping by ask id exposes duplicates: two rows for the same ask form a group of size 2, and
    // the result is UNKNOWN.
    val rowsByAsk = rows.groupBy { it.questionAskId }
    if (rowsByAsk.values.any { it.size != 1 }) {
        return ReclassificationProjectionCheck.UNKNOWN
    }
    // The thread source must also expose exactly the same current answer-revision identities.
    val currentByAsk = currentAnswers.groupBy { it.questionAskId }
    if (currentByAsk.values.any { it.size != 1 }) {
        return ReclassificationProjectionCheck.UNKNOWN
    }
    // Both sides must cover the same asks. With no rows and no current answers, both key sets are
    // empty, the loop below does nothing and the result is STRUCTURALLY_CONSISTENT_INERT.
    if (rowsByAsk.keys != currentByAsk.keys) {
        return ReclassificationProjectionCheck.UNKNOWN
    }
    for ((ask, answers) in currentByAsk) {
        val answer = answers.single()
        val row = rowsByAsk[ask]?.single() ?: return ReclassificationProjectionCheck.UNKNOWN
        // Revision ids are compared with ==, so a row whose revision id is null matches only an
        // answer whose revision id is also null.
        if (row.answerMessageId != answer.answerMessageId ||
            row.answerRevisionId != answer.answerRevisionId
        ) {
            return ReclassificationProjectionCheck.UNKNOWN
        }
    }
    return ReclassificationProjectionCheck.STRUCTURALLY_CONSISTENT_INERT
}

/** Decodes well-formed continuation markers; absent or malformed markers yield null. */
fun decodeReclassificationContinuation(parent: CmfObject): ReclassificationContinuation? { return try {
    // A missing key gives null, and so does a key whose value does not come back as an object.
    if (!parent.has("reclassification_continuation")) null
    else {
        val value = parent.obj("reclassification_continuation") ?: return null
        // The final takeIf drops a marker whose old and new paths are equal, for example both
        // "x/y", so a decoded marker always names a change of path.
        ReclassificationContinuation(
            eventId = value.string("event_id")?.takeIf(::isUuid) ?: return null,
            jobSpecId = value.string("job_spec_id")?.takeIf(::isUuid) ?: return null,
            specVersion = value.int("spec_version")?.takeIf { it >= 2 } ?: return null,
            oldProblemPath = value.string("old_problem_path")?.takeIf(String::isNotBlank)
                ?: return null,
            newProblemPath = value.string("new_problem_path")?.takeIf(String::isNotBlank)
                ?: return null,
            actorUserId = value.string("actor_user_id")?.takeIf(::isUuid) ?: return null,
            origin = when (value.string("origin")) {
                "customer_correction" -> ReclassificationContinuation.Origin.CUSTOMER_CORRECTION
                "pro_suggestion" -> ReclassificationContinuation.Origin.PRO_SUGGESTION
                else -> return null
            },
        ).takeIf { it.oldProblemPath != it.newProblemPath }
    }
} catch (_: CmfException) {
    null
} }

/**
 * Decodes every applicability row or none. Because map is inline, each return null inside the
 * lambda leaves the whole function, so one bad row makes the entire list null.
 */
fun decodeAnswerApplicability(parent: CmfObject): List<ReclassificationAnswerApplicability>? = try {
    if (!parent.has("answer_applicability")) null
    else {
        val list = parent.list("answer_applicability") ?: return null
        list.objects().map { value ->
            val rule = value.string("rule_key")
            if (rule != null && rule.isBlank()) return null
            val hash = value.string("rule_sha256")
            // When rule_sha256 is given, it must be exactly 64 lowercase hex digits; uppercase hex
            // is rejected.
            if (hash != null && !Regex("^[0-9a-f]{64}$").matches(hash)) return null
            val disposition = when (value.string("disposition")) {
                "superseded" -> ReclassificationAnswerApplicability.Disposition.SUPERSEDED
                "retained" -> ReclassificationAnswerApplicability.Disposition.RETAINED
                "unresolved" -> ReclassificationAnswerApplicability.Disposition.UNRESOLVED
                else -> return null
            }
            val proof = when (value.string("proof_kind")) {
                "reviewed_incompatibility" ->
                    ReclassificationAnswerApplicability.ProofKind.REVIEWED_INCOMPATIBILITY
                "exact_canonical_identity" ->
                    ReclassificationAnswerApplicability.ProofKind.EXACT_CANONICAL_IDENTITY
                "unresolved" -> ReclassificationAnswerApplicability.ProofKind.UNRESOLVED
                else -> return null
            }
            // Each disposition requires its matching proof kind and rule presence.
            val invariant = when (disposition) {
                // Unresolved rows carry no rule data, while retained and superseded rows need both
                // rule_key and rule_sha256 plus their matching proof kind.
                ReclassificationAnswerApplicability.Disposition.UNRESOLVED ->
                    proof == ReclassificationAnswerApplicability.ProofKind.UNRESOLVED &&
                        rule == null && hash == null
                ReclassificationAnswerApplicability.Disposition.RETAINED ->
                    proof == ReclassificationAnswerApplicability.ProofKind.EXACT_CANONICAL_IDENTITY &&
                        rule != null && hash != null
                ReclassificationAnswerApplicability.Disposition.SUPERSEDED ->
                    proof == ReclassificationAnswerApplicability.ProofKind.REVIEWED_INCOMPATIBILITY &&
                        rule != null && hash != null
            }
            if (!invariant) return null
            ReclassificationAnswerApplicability(
                eventId = value.string("event_id")?.takeIf(::isUuid) ?: return null,
                questionAskId = value.string("question_ask_id")?.takeIf(::isUuid) ?: return null,
                answerMessageId = value.string("answer_message_id")?.takeIf(::isUuid) ?: return null,
                answerRevisionId = value.string("answer_revision_id")?.also {
                    if (!isUuid(it)) return null
                },
                disposition = disposition,
                proofKind = proof,
                ruleKey = rule,
                ruleSha256 = hash,
            )
        }
    }
} catch (_: CmfException) {
    null
}

/**
 * Accepts the hyphenated 8-4-4-4-12 hex layout in either case, with a version digit of 1 to 8 and
 * a variant digit of 8, 9, a or b.
 */
private fun isUuid(value: String) = Regex(
    "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$",
).matches(value)
