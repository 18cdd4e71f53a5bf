package om.tikram.app.data.fake

import om.tikram.app.data.model.HomeMemberPatch
import om.tikram.app.data.model.HouseholdMember

const val FAKE_PUBLIC_MAX_M = 1500

/**
 * Passed positionally, so this order must match HomeMemberPatch's constructor.
 */
private fun HouseholdMember.asHomeMemberPatch() = HomeMemberPatch(
    role, staffKind, relationLabel, canBook, bookNeedsApproval, canApprove, canPay, seesPrices, opensDoor,
    guestUntil,
)
