/*
 * Reads a contact's pending PIN reset request from a CMF object.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A contact's PIN reset awaiting this user's decision. */
data class PinResetApproval(
    val id: String,
    val userId: String,
    val name: String?,
    val deviceModel: String?,
    val phoneVerifiedAt: String,
    val expiresAt: String,
) {
    companion object {
        /**
         * Name and device model are nullable and read with string; the ids and both timestamps use
         * reqString.
         */
        fun fromCmf(cmf: CmfObject) = PinResetApproval(
            id = cmf.reqString("id"),
            userId = cmf.reqString("user_id"),
            name = cmf.string("name"),
            deviceModel = cmf.string("device_model"),
            phoneVerifiedAt = cmf.reqString("phone_verified_at"),
            expiresAt = cmf.reqString("expires_at"),
        )
    }
}
