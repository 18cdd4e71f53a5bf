package om.tikram.app.feature.match

import om.tikram.app.design.AvatarKind

/**
 * Header data of the full reviews screen.
 */
data class ProReviewsHeader(
    val name: String,
    val firstName: String,
    val company: String,
    val avatar: AvatarKind,
    val initial: String,
    // Trade and optional level
    val category: String,
    val tradeLabel: String,
    val levelLabel: String? = null,
    // Rating summary
    val rating: String,
    val reviewCount: Int,
    // Jobs done in this trade, when known
    val jobsInTrade: Int? = null,
    val jobLabel: String? = null,
)
