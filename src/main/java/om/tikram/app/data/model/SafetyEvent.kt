/*
 * Builds a SafetyEvent from a wire object, taking the wire key class into safetyClass and the
 * other snake_case keys into their camelCase fields.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A single safety event as sent on the wire.
 */
data class SafetyEvent(
    val id: String,
    val safetyClass: String?,
    val steps: List<String>,
    val circuitHint: String?,
    val acknowledgedAt: String?,
    val title: String? = null,
) {
    companion object {
        /**
         * Unlike Review.fromCmf, strings are stored as read, with no trimming and no blank-to-null
         * step.
         */
        fun fromCmf(o: CmfObject): SafetyEvent = SafetyEvent(
            id = o.reqString("id"),
            safetyClass = o.string("class"),
            steps = o.strings("steps"),
            circuitHint = o.string("circuit_hint"),
            acknowledgedAt = o.string("acknowledged_at"),
            title = o.string("title"),
        )
    }
}
