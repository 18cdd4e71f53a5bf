package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * An offer to send. Prices are whole baisa. [guaranteeDays] stays null by default;
 * [offerGuaranteeDays] decides what goes on the wire for it.
 */
data class OfferIn(
    val kind: String,
    val technicianId: String,
    val earliestWindow: Window,
    val diagnosisRule: String? = null,
    val visitFeeBaisa: Long? = null,
    val crewId: String? = null,
    val validHours: Int? = null,
    val notes: String? = null,
    /**
     * quote → `[its price, ...sameVisit]`; diagnosis_visit → the same-visit lines.
     */
    val lines: List<OfferLineIn> = emptyList(),
    val guaranteeDays: Int? = null,
) {
    /**
     * quote() leaves diagnosis_rule and visit_fee_baisa null and sends its price as the first
     * line. diagnosisVisit() sends its fee in visit_fee_baisa.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("kind", kind)
        put("diagnosis_rule", diagnosisRule)
        put("visit_fee_baisa", visitFeeBaisa)
        put("technician_id", technicianId)
        put("crew_id", crewId)
        // An empty list leaves the lines key out instead of sending an empty list. A quote always
        // holds its price line, so only a diagnosis visit with no same-visit lines omits it.
        if (lines.isNotEmpty()) putList("lines", lines) { it.toCmf() }
        put("earliest_window", earliestWindow.toCmf())
        put("valid_hours", validHours)
        put("notes", notes)
        // The raw field never goes out directly. A null here still passes through
        // offerGuaranteeDays.
        put("guarantee_days", offerGuaranteeDays(guaranteeDays))
    }

    companion object {
        /**
         * Values for kind. quote() sets QUOTE and diagnosisVisit() sets DIAGNOSIS_VISIT.
         */
        const val QUOTE = "quote"
        const val DIAGNOSIS_VISIT = "diagnosis_visit"
        const val ACCEPT_FIXED = "accept_fixed"

        /** Upper bound for a price, in baisa. */
        const val PRICE_MAX_BAISA = 10_000_000L

        /** Longest note, in characters. */
        const val NOTE_MAX = 280

        /**
         * A quote — the pro's price, followed by the same-visit lines.
         * Notes are trimmed, cut to [NOTE_MAX] and dropped when empty.
         */
        fun quote(
            technicianId: String,
            earliestWindow: Window,
            priceBaisa: Long,
            notes: String? = null,
            guaranteeDays: Int? = null,
            sameVisit: List<OfferLineIn> = emptyList(),
        ): OfferIn = OfferIn(
            kind = QUOTE,
            technicianId = technicianId,
            earliestWindow = earliestWindow,
            notes = notes?.trim()?.take(NOTE_MAX)?.takeIf { it.isNotEmpty() },
            lines = listOf(OfferLineIn(OfferLineIn.PRO_PRICE, priceBaisa)) + sameVisit,
            guaranteeDays = guaranteeDays,
        )

        /** A diagnosis visit — its rule and visit fee, with the same-visit lines; notes pass as given. */
        fun diagnosisVisit(
            technicianId: String,
            earliestWindow: Window,
            visitFeeBaisa: Long,
            rule: String,
            notes: String? = null,
            guaranteeDays: Int? = null,
            sameVisit: List<OfferLineIn> = emptyList(),
        ): OfferIn = OfferIn(
            kind = DIAGNOSIS_VISIT,
            technicianId = technicianId,
            earliestWindow = earliestWindow,
            diagnosisRule = rule,
            visitFeeBaisa = visitFeeBaisa,
            notes = notes,
            lines = sameVisit,
            guaranteeDays = guaranteeDays,
        )
    }
}
