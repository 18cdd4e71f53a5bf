/*
 * Two flags deciding whether approve and decline are shown.
 */
package om.tikram.app.flow

data class ChangeOrderDecision(val showApprove: Boolean, val showDecline: Boolean)
