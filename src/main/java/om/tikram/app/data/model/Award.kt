package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** An award, with the offer id, job, payment and PSP action it carries. */
data class Award(
    val id: String,
    val offerId: String?,
    val job: Job?,
    val payment: PaymentIntent?,
    val pspAction: PspAction?,
) {
    companion object {
        /**
         * Only id is required; offer id and the nested job, payment and PSP action may each come
         * back null.
         */
        fun fromCmf(o: CmfObject) = Award(
            id = o.reqString("id"),
            offerId = o.string("offer_id"),
            job = o.objOf("job") { Job.fromCmf(it) },
            payment = o.objOf("payment") { PaymentIntent.fromCmf(it) },
            pspAction = o.objOf("psp_action") { PspAction.fromCmf(it) },
        )
    }
}
