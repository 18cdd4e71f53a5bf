/*
 * Holds the same three fields as the expiry attempt plus a waitId. validate runs the shared checks
 * before the wait_id check, and toCmf writes wait_id after the shared keys.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class NoInviteTryAgainAttempt(
    val clientRequestId: String,
    val expectedWaitRevision: Long,
    val expectedJobSpecVersion: Long,
    val waitId: String,
) {
    fun validate() {
        validateAttempt(
            clientRequestId,
            expectedWaitRevision,
            expectedJobSpecVersion,
        )
        // The name passed here matches the key that toCmf writes below.
        waitId.requireUuid("wait_id")
    }

    fun toCmf(): CmfObject = cmfObject {
        put("client_request_id", clientRequestId)
        put("expected_wait_revision", expectedWaitRevision)
        put("expected_job_spec_version", expectedJobSpecVersion)
        put("wait_id", waitId)
    }
}
