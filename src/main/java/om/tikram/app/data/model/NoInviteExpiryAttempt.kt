/*
 * Carries a client request id plus the expected wait revision and job spec version, checks them
 * through validateAttempt and writes them into a CmfObject.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class NoInviteExpiryAttempt(
    val clientRequestId: String,
    val expectedWaitRevision: Long,
    val expectedJobSpecVersion: Long,
) {
    fun validate() = validateAttempt(
        clientRequestId,
        expectedWaitRevision,
        expectedJobSpecVersion,
    )

    /**
     * The key names are snake_case forms of the property names.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("client_request_id", clientRequestId)
        put("expected_wait_revision", expectedWaitRevision)
        put("expected_job_spec_version", expectedJobSpecVersion)
    }
}
