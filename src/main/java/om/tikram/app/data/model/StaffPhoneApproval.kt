package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A staff member's request to move to a new phone, awaiting this household's decision. */
data class StaffPhoneApproval(
    val id: String,
    val name: String,
) {
    companion object {
        /** Both fields are required: the card shows the name and the decision names the id. */
        fun fromCmf(cmf: CmfObject) = StaffPhoneApproval(
            id = cmf.reqString("id"),
            name = cmf.reqString("name"),
        )
    }
}
