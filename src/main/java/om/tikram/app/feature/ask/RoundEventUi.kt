package om.tikram.app.feature.ask

import om.tikram.app.design.OfferCardState

/**
 * One event line of a round, optionally tied to an [offer] card.
 */
data class RoundEventUi(
    val key: String,
    val line: String? = null,
    val offer: OfferCardState? = null,
    val statusLabel: String = "",
    val opens: Boolean = false,
)
