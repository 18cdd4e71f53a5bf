/*
 * Holds one offer read from a CmfObject and splits its money lines into two groups. fromCmf reads
 * each field from its snake_case key: id through reqString, the rest through readers whose results
 * fill nullable fields or lists. It also normalizes notes, licence and guarantee. The two getters
 * sort lines by a "same_visit:" code prefix.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** One offer. Amounts are in baisa. */
data class Offer(
    val id: String,
    val rank: Int?,
    val kind: String?,
    val diagnosisRule: String? = null,
    val visitFeeBaisa: Long? = null,
    val merchantName: String?,
    val technician: TechnicianCard?,
    val priceBaisa: Long?,
    val serviceFeeBaisa: Long?,
    val totalBaisa: Long?,
    val lines: List<Money> = emptyList(),
    val earliestWindow: Window?,
    val validUntil: String? = null,
    val flags: List<String> = emptyList(),
    val status: String? = null,
    val why: List<OfferWhy> = emptyList(),
    val distanceKmRounded: Double? = null,
    val driveMinEstimate: Int? = null,
    val notes: String? = null,
    /** Licence notice, trimmed; null when blank. */
    val licenceStatement: String? = null,
    /** Guarantee in days; null unless positive. */
    val guaranteeDays: Int? = null,
    /** Direct methods, in the given order. */
    val directMethods: List<String> = emptyList()
) {
    companion object {
        /**
         * Notes and licence are trimmed, and a blank result becomes null, so "  " gives null and "
         * ok " gives "ok". guarantee_days of 0 or below becomes null, so 0 gives null and 30 gives
         * 30.
         */
        fun fromCmf(o: CmfObject) = Offer(
            id = o.reqString("id"),
            rank = o.int("rank"),
            kind = o.string("kind"),
            diagnosisRule = o.string("diagnosis_rule"),
            visitFeeBaisa = o.long("visit_fee_baisa"),
            merchantName = o.string("merchant_name"),
            technician = o.objOf("technician") { TechnicianCard.fromCmf(it) },
            priceBaisa = o.long("price_baisa"),
            serviceFeeBaisa = o.long("service_fee_baisa"),
            totalBaisa = o.long("total_baisa"),
            lines = o.objects("lines") { Money.fromCmf(it) },
            earliestWindow = o.objOf("earliest_window") { Window.fromCmf(it) },
            validUntil = o.string("valid_until"),
            flags = o.strings("flags"),
            status = o.string("status"),
            why = o.objects("why") { OfferWhy.fromCmf(it) },
            distanceKmRounded = o.double("distance_km_rounded"),
            driveMinEstimate = o.int("drive_min_estimate"),
            notes = o.string("notes")?.trim()?.takeIf { it.isNotEmpty() },
            licenceStatement = o.string("licence_statement")?.trim()?.takeIf { it.isNotEmpty() },
            guaranteeDays = o.int("guarantee_days")?.takeIf { it > 0 },
            directMethods = o.strings("direct_methods")
        )
    }

    /**
     * Recomputed on each access. A code like "same_visit:parts" matches, while "labour" does not.
     */
    val sameVisitLines: List<Money> get() = lines.filter { it.code?.startsWith("same_visit:") == true }
    /**
     * A null code makes the safe call yield null, and null != true holds, so those lines land
     * here. Each line goes to exactly one of the two lists.
     */
    val jobLines: List<Money> get() = lines.filter { it.code?.startsWith("same_visit:") != true }
}
