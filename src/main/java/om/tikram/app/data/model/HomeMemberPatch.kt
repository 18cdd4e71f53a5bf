/*
 * Holds an optional new value for each home member setting and converts them into a CmfObject
 * keyed by snake_case names. The role check runs at construction, so toCmf only ever sees a valid
 * or null role.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * Partial update of a home member's role and permissions.
 * A role, when given, must be one of member, staff or guest.
 */
data class HomeMemberPatch(
    val role: String? = null,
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
    init {
        // Throws IllegalArgumentException on construction, so HomeMemberPatch(role = "admin")
        // fails while HomeMemberPatch(role = null) passes.
        require(role == null || role in setOf("member", "staff", "guest"))
    }

    /**
     * Every property is passed to put, including null ones; how a null is stored is decided by
     * put.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("role", role)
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
