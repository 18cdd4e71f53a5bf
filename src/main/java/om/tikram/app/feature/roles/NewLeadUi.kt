/*
 * Carries the display fields for one new lead invitation; only summary has a default, so callers
 * may omit it.
 */
package om.tikram.app.feature.roles

data class NewLeadUi(
    val invitationId: String,
    val category: String,
    val title: String,
    val sub: String,
    val price: String?,
    val earn: String?,
    val countdown: String?,
    val fraction: Float,
    val urgent: Boolean,
    /** Optional request summary. */
    val summary: String? = null,
)
