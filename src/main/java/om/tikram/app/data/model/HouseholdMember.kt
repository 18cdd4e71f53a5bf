/*
 * Holds one household member's identity, role, staff details and per-action permission flags as
 * read from a CmfObject. Every property is nullable, and the last three also default to null when
 * the class is built directly. fromCmf is the only path from a CmfObject, reading text fields with
 * string() and flags with bool().
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A member of a household, with the permissions set for them. */
data class HouseholdMember(
    val id: String?,
    val userId: String?,
    val name: String?,
    val role: String?,
    val staffKind: String?,
    val relationLabel: String?,
    val canBook: Boolean?,
    val canApprove: Boolean?,
    val canPay: Boolean?,
    val seesPrices: Boolean?,
    val opensDoor: Boolean?,
    val guestUntil: String?,
    val status: String?,
    val bookNeedsApproval: Boolean? = null,
    val notifyLanguage: String? = null,
    val homeId: String? = null,
) {
    companion object {
        /**
         * Each key is the snake_case form of its property name, such as staffKind from
         * "staff_kind". No key is read with a required reader, so any field may come back null.
         */
        fun fromCmf(o: CmfObject) = HouseholdMember(
            id = o.string("id"),
            userId = o.string("user_id"),
            name = o.string("name"),
            role = o.string("role"),
            staffKind = o.string("staff_kind"),
            relationLabel = o.string("relation_label"),
            canBook = o.bool("can_book"),
            canApprove = o.bool("can_approve"),
            canPay = o.bool("can_pay"),
            seesPrices = o.bool("sees_prices"),
            opensDoor = o.bool("opens_door"),
            guestUntil = o.string("guest_until"),
            status = o.string("status"),
            bookNeedsApproval = o.bool("book_needs_approval"),
            notifyLanguage = o.string("notify_language"),
            homeId = o.string("home_id"),
        )
    }
}
