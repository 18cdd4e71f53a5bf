package om.tikram.app.flow

import om.tikram.app.data.model.PriceCard
import om.tikram.app.design.PriceMode

/** Price card choice for the diagnosis card. */
data class DiagnosisCardChoice(
    val bookable: PriceCard?,
    val quote: PriceCard?,
    val mode: PriceMode,
    val ready: Boolean,
) {
    /**
     * Depends only on bookable; quote and ready never make booking possible.
     */
    val canBook: Boolean get() = bookable != null
}
