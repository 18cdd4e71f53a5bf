/*
 * Decodes an answer turn's status from CMF. Id and status are required strings, and the failure
 * code is optional.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** The status of an answer turn. */
data class AnswerTurnStatus(
    val id: String,
    val status: String,
    val failureCode: String? = null,
) {
    companion object {
        fun fromCmf(o: CmfObject) = AnswerTurnStatus(
            o.reqString("id"),
            o.reqString("status"),
            o.string("failure_code"),
        )
    }
}
