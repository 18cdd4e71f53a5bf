/*
 * Holds optional changes to one member's entitlements and turns them into a CmfObject, writing
 * each property under its snake_case key.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** Patch of one member's entitlements. */
data class MemberPatch(
    val canBook: Boolean? = null,
    val bookNeedsApproval: Boolean? = null,
    val canApprove: Boolean? = null,
    val canPay: Boolean? = null,
    val seesPrices: Boolean? = null,
    val opensDoor: Boolean? = null,
    val notifyLanguage: String? = null,
) {
    /**
     * Nulls are passed to put too, so put decides how an unset entitlement shows up.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("can_book", canBook); put("book_needs_approval", bookNeedsApproval)
        put("can_approve", canApprove); put("can_pay", canPay)
        put("sees_prices", seesPrices); put("opens_door", opensDoor)
        put("notify_language", notifyLanguage)
    }
}
