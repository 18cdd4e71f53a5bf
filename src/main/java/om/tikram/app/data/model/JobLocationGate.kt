/*
 * Turns a wire status string into one of the fixed location gate states for a job.
 */
package om.tikram.app.data.model

enum class JobLocationGate {
    Unknown,
    Ready,
    SafetyRequired,
    ConsentRequired,
    RoutingRequired,
    ApprovalRequired,
    Locked;

    companion object {
        /**
         * Matching is exact and case-sensitive; null or any unlisted string yields Unknown instead
         * of failing.
         */
        fun fromWire(value: String?): JobLocationGate = when (value) {
            "ready" -> Ready
            "safety_required" -> SafetyRequired
            "consent_required" -> ConsentRequired
            "routing_required" -> RoutingRequired
            "approval_required" -> ApprovalRequired
            "locked" -> Locked
            else -> Unknown
        }
    }
}
