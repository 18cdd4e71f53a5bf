/*
 * Maps a CmfObject into a price card where only id is read as required and the other scalar fields
 * are nullable. The band object goes through Band.fromCmf, and the included and excluded lists are
 * non-null.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class PriceCard(
    val id: String,
    val mode: String?,
    val serviceCode: String?,
    val title: String?,
    val priceBaisa: Long?,
    val serviceFeeBaisa: Long?,
    val totalBaisa: Long?,
    val unit: String? = null,
    val credited: Boolean? = null,
    val creditDays: Int? = null,
    val band: Band? = null,
    val included: List<String> = emptyList(),
    val excluded: List<String> = emptyList(),
    val warrantyDays: Int? = null,
    val available: Boolean? = null,
    val unavailableReason: String? = null,
    val jobSpecVersion: Int? = null,
) {
    companion object {
        /**
         * Arguments are positional in constructor order, so adding or reordering a property means
         * changing this call to match. totalBaisa is read as sent and is not summed from price and
         * fee.
         */
        fun fromCmf(o: CmfObject) = PriceCard(
            o.reqString("id"),
            o.string("mode"),
            o.string("service_code"),
            o.string("title"),
            o.long_("price_baisa"),
            o.long_("service_fee_baisa"),
            o.long_("total_baisa"),
            o.string("unit"),
            o.bool("credited"),
            o.int_("credit_days"),
            o.objOf("band") { Band.fromCmf(it) },
            o.strings("included"),
            o.strings("excluded"),
            o.int_("warranty_days"),
            o.bool("available"),
            o.string("unavailable_reason"),
            o.int_("job_spec_version"),
        )
    }
}
