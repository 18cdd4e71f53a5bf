package om.tikram.app.flow

import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.PriceCard

/** What the pay prompt is paying for. */
sealed class PayTarget {
    /** A job's price card. */
    data class ForKashif(val jobSpecId: String, val card: PriceCard) : PayTarget()

    /** An offer. */
    data class ForOffer(val offer: Offer) : PayTarget()
}
