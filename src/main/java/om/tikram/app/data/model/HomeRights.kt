package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * Rights flags as read from the server response; each is nullable and taken as given.
 */
data class HomeRights(
    val canBook: Boolean?,
    val bookNeedsApproval: Boolean?,
    val canApprove: Boolean?,
    val canPay: Boolean?,
    val seesPrices: Boolean?,
    val opensDoor: Boolean?,
) {
    companion object {
        /**
         * No flag is defaulted here. Whatever bool returns for a key, null included, is stored, so
         * callers decide what a missing right means.
         */
        fun fromCmf(o: CmfObject): HomeRights = HomeRights(
            canBook = o.bool("can_book"),
            bookNeedsApproval = o.bool("book_needs_approval"),
            canApprove = o.bool("can_approve"),
            canPay = o.bool("can_pay"),
            seesPrices = o.bool("sees_prices"),
            opensDoor = o.bool("opens_door"),
        )
    }
}
