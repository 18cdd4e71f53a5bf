/*
 * Carries an invite's role and permission flags and converts them into a CmfObject whose keys are
 * the snake_case forms of the property names.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * Only the last four properties default to null, so callers must still pass staffKind, even as
 * null, along with role, notifyLanguage and every permission flag.
 */
data class InviteBody(
    val role: String,
    val staffKind: String?,
    val notifyLanguage: String,
    val canBook: Boolean,
    val bookNeedsApproval: Boolean,
    val canApprove: Boolean,
    val canPay: Boolean,
    val seesPrices: Boolean,
    val opensDoor: Boolean,
    val inviteePhone: String? = null,
    val homeId: String? = null,
    val guestUntil: String? = null,
    val confirmSensitive: Boolean? = null,
) {
    /**
     * Each property is put once, in declaration order. A newly added property needs its own put
     * call here, or it will not appear in the result.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("role", role)
        put("staff_kind", staffKind)
        put("notify_language", notifyLanguage)
        put("can_book", canBook)
        put("book_needs_approval", bookNeedsApproval)
        put("can_approve", canApprove)
        put("can_pay", canPay)
        put("sees_prices", seesPrices)
        put("opens_door", opensDoor)
        put("invitee_phone", inviteePhone)
        put("home_id", homeId)
        put("guest_until", guestUntil)
        put("confirm_sensitive", confirmSensitive)
    }
}
