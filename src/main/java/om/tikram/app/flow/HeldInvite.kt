package om.tikram.app.flow

import om.tikram.app.data.model.HouseholdInvitation

/** A held invitation paired with its stamp. */
data class HeldInvite(val invitation: HouseholdInvitation, val stamp: InviteStamp)
