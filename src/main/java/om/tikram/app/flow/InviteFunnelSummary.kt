/*
 * Immutable value holding three nullable counts for an invite funnel.
 */
package om.tikram.app.flow

data class InviteFunnelSummary(
    val candidates: Int?,
    val eligible: Int?,
    val invited: Int?,
)
