/*
 * Parses the server's reject echo from a CMF object into the invitation's checkpoint state and
 * captured reason.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * The reject echo: the invitation's client-checkpoint state and the captured reason.
 */
data class RejectedInvitation(
    val invitationId: String,
    val status: String?,
    val answerState: String?,
    val rejectReason: String?,
    val respondBy: String?,
) {
    companion object {
        /**
         * A missing id becomes an empty string through orEmpty rather than failing the parse,
         * while the other four keys map straight onto nullable fields.
         */
        fun fromCmf(o: CmfObject): RejectedInvitation = RejectedInvitation(
            invitationId = o.string("id").orEmpty(),
            status = o.string("status"),
            answerState = o.string("answer_state"),
            rejectReason = o.string("reject_reason"),
            respondBy = o.string("respond_by"),
        )
    }
}
