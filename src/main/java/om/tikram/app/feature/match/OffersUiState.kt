package om.tikram.app.feature.match

import om.tikram.app.design.OfferCardState
import om.tikram.app.feature.ask.ChatLine

/**
 * Immutable snapshot, so changes go through copy(). When the defaulted fields are omitted, the
 * round is open, comparison is allowed, and there is no history, re-quote notice or earlier
 * offers.
 */
data class OffersUiState(
    val answered: Int,
    val of: Int,
    val closesInMin: Int?,
    val recommendation: String?,
    val offers: List<OfferCardState>,
    val pickId: String?,                 // highlighted / recommended offer id
    val pickName: String?,               // display name of the picked offer
    val compareAvailable: Boolean = true,
    // Whether the offer round is closed.
    val roundClosed: Boolean = false,
    // Conversation so far; [historyKey] identifies it.
    val history: List<ChatLine> = emptyList(),
    val historyKey: String? = null,
    // Note shown after a re-quote.
    val requoteNotice: String? = null,
    // Offers from before the latest re-quote; [earlierOffersKey] identifies them.
    val earlierOffers: List<OfferCardState> = emptyList(),
    val earlierOffersKey: String? = null,
)
