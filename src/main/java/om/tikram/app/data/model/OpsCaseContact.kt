package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A case opened for this party, with its contact phone (if any) and the
 * instant until which it stays open.
 */
data class OpsCaseContact(
    val caseKind: String,
    val caseId: String,
    val phone: String?,
    val openUntil: String,
) {
    companion object {
        /**
         * case_kind, case_id and open_until are read as required. Only phone may come back null.
         * openUntil stays the raw string.
         */
        fun fromCmf(o: CmfObject) = OpsCaseContact(
            caseKind = o.reqString("case_kind"),
            caseId = o.reqString("case_id"),
            phone = o.string("phone"),
            openUntil = o.reqString("open_until"),
        )
    }
}
