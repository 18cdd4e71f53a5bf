/*
 * Maps one recipient entry of a round into a typed record. Four keys are required, and two are
 * read with the optional getter.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfSchemaException

/**
 * One recipient of a round. [businessDisplayName] and [viewedAt] are optional and may be null.
 */
data class CustomerRoundRecipient(
    val invitationId: String,
    val status: String,
    val viewed: Boolean,
    val invitedAt: String,
    val businessDisplayName: String? = null,
    val viewedAt: String? = null,
) {
    companion object {
        /**
         * Required strings go through requiredText with their key as the label. viewed is read as
         * a required boolean with no further check.
         */
        @Throws(CmfSchemaException::class)
        fun fromCmf(o: CmfObject): CustomerRoundRecipient =
            CustomerRoundRecipient(
                invitationId = o.reqString("invitation_id").requiredText("invitation_id"),
                status = o.reqString("status").requiredText("status"),
                viewed = o.reqBool("viewed"),
                invitedAt = o.reqString("invited_at").requiredText("invited_at"),
                businessDisplayName = o.string("business_display_name"),
                viewedAt = o.string("viewed_at"),
            )
    }
}
