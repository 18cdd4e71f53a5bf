/*
 * Pairs a work phase with an optional side and category; `active` is true for any phase but None,
 * so `NONE` is the inactive default.
 */
package om.tikram.app.events

data class WorkDecision(
    val phase: WorkPhase,
    val side: Audience? = null,
    val category: String? = null,
) { val active: Boolean get() = phase != WorkPhase.None

    companion object { val NONE = WorkDecision(WorkPhase.None) }
}
