package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * A member to add to a home. Every permission flag is nullable; only the flags that are set are
 * sent.
 */
data class HomeMemberIn(
    val userId: String,
    /** One of: member, staff, guest. */
    val role: String,
    val staffKind: String? = null,
    val relationLabel: String? = null,
    val canBook: Boolean? = null,
    val bookNeedsApproval: Boolean? = null,
    val canApprove: Boolean? = null,
    val canPay: Boolean? = null,
    val seesPrices: Boolean? = null,
    val opensDoor: Boolean? = null,
    val guestUntil: String? = null,
    val confirmSensitive: Boolean? = null,
) {
    /**
     * Construction throws IllegalArgumentException for a blank userId or a role other than exactly
     * member, staff or guest; the role check is case-sensitive.
     */
    init {
        require(userId.isNotBlank())
        require(role in setOf("member", "staff", "guest"))
    }

    fun toCmf(): CmfObject = cmfObject {
        put("user_id", userId)
        put("role", role)
        // These snake_case keys are the names that are sent, so renaming a property here changes
        // the payload.
        put("staff_kind", staffKind)
        put("relation_label", relationLabel)
        put("can_book", canBook)
        put("book_needs_approval", bookNeedsApproval)
        put("can_approve", canApprove)
        put("can_pay", canPay)
        put("sees_prices", seesPrices)
        put("opens_door", opensDoor)
        put("guest_until", guestUntil)
        put("confirm_sensitive", confirmSensitive)
    }
}
