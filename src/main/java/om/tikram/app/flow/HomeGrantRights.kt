package om.tikram.app.flow

/**
 * The grantable rights of a membership or invitation.
 */
data class HomeGrantRights(
    val canBook: Boolean,
    val bookNeedsApproval: Boolean,
    val canApprove: Boolean,
    val canPay: Boolean,
    val seesPrices: Boolean,
    val opensDoor: Boolean
)
