/*
 * Holds an invite request's spec, card, version, approval flag, windows and place as one
 * equality-compared value.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.RoundPlace
import om.tikram.app.data.model.Window

data class InviteRequestFingerprint(
    val specId: String,
    val cardId: String,
    val specVersion: Int,
    val staffApproval: Boolean,
    val windows: List<Window>,
    val place: RoundPlace?,
)
