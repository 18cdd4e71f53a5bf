/*
 * Builds a HouseholdInvitation from a CMF object by reading one snake_case key per constructor
 * field. Text fields are read with string and permission flags with bool, and the results fill the
 * data class positionally. Unlike Household.fromCmf, no key here is read with reqString, so even
 * the code is read with the same accessor as every optional field.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * An invitation to join a household, with the pending member's role and
 * capabilities, as read from a CMF object.
 */
data class HouseholdInvitation(
    val code: String?,
    val shareUrl: String?,
    val whatsappText: String?,
    val expiresAt: String?,
    val household: String? = null,
    val householdId: String? = null,
    /** Inviter's user id. */
    val invitedBy: String? = null,
    val role: String? = null,
    val staffKind: String? = null,
    val canBook: Boolean? = null,
    val bookNeedsApproval: Boolean? = null,
    val canApprove: Boolean? = null,
    val canPay: Boolean? = null,
    val seesPrices: Boolean? = null,
    val opensDoor: Boolean? = null,
    /** Notification language. */
    val notifyLanguage: String? = null,
    /** Pending member's phone. */
    val inviteePhone: String? = null,
    val status: String? = null,
    val homeId: String? = null,
    val homeLabel: String? = null,
    val guestUntil: String? = null,
) {
    companion object {
        /**
         * Arguments are positional and must follow the constructor's parameter order. Most
         * neighbours share type String? or Boolean?, so a field inserted in one place but not the
         * other still compiles and silently shifts values.
         */
        fun fromCmf(o: CmfObject): HouseholdInvitation = HouseholdInvitation(
            o.string("code"),
            o.string("share_url"),
            o.string("whatsapp_text"),
            o.string("expires_at"),
            o.string("household"),
            o.string("household_id"),
            o.string("invited_by"),
            o.string("role"),
            o.string("staff_kind"),
            o.bool("can_book"),
            o.bool("book_needs_approval"),
            o.bool("can_approve"),
            o.bool("can_pay"),
            o.bool("sees_prices"),
            o.bool("opens_door"),
            o.string("notify_language"),
            o.string("invitee_phone"),
            o.string("status"),
            o.string("home_id"),
            o.string("home_label"),
            o.string("guest_until"),
        )
    }
}
