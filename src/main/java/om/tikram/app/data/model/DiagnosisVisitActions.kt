package om.tikram.app.data.model

/**
 * Which visit actions to offer: "repair_needed" always, plus
 * "small_fix" for the small_fix_included rule. Only when a rule is set,
 * no outcome exists yet and [workStep] is true. With a pending outcome,
 * the set is narrowed to that outcome.
 */
fun diagnosisVisitActions(
    rule: String?,
    outcome: String?,
    pendingOutcome: String?,
    workStep: Boolean,
): Set<String> {
    // A known outcome or a non-work step offers nothing, even when a rule is set.
    if (rule == null || outcome != null || !workStep) return emptySet()
    val allowed = if (rule == "small_fix_included") {
        setOf("small_fix", "repair_needed")
    } else {
        setOf("repair_needed")
    }
    // For example, with small_fix_included and pending "small_fix", the result is {"small_fix"}. A
    // pending value outside the allowed set gives an empty set.
    return if (pendingOutcome == null) allowed else allowed.intersect(setOf(pendingOutcome))
}
