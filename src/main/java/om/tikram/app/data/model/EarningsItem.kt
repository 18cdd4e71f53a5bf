/*
 * Reads an earnings row from a CmfObject, copying each key straight into a nullable field with no
 * defaults or checks.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class EarningsItem(
    val jobId: String?,
    val title: String?,
    val technicianName: String?,
    val grossBaisa: Long?,
    val commissionBaisa: Long?,
    val netBaisa: Long?,
    val status: String?,
    val holdUntilOn: String?,
    val releasedOn: String?,
) {
    companion object {
        /**
         * Whatever string() and long() return, null included, is kept as is. No amount defaults to
         * zero, and net is not derived from gross and commission here.
         */
        fun fromCmf(o: CmfObject): EarningsItem = EarningsItem(
            jobId = o.string("job_id"),
            title = o.string("title"),
            technicianName = o.string("technician_name"),
            grossBaisa = o.long("gross_baisa"),
            commissionBaisa = o.long("commission_baisa"),
            netBaisa = o.long("net_baisa"),
            status = o.string("status"),
            holdUntilOn = o.string("hold_until_on"),
            releasedOn = o.string("released_on"),
        )
    }
}
