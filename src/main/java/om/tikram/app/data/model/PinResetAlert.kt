/*
 * Maps a CMF object to the alert that a PIN reset completed.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** The alert that a PIN reset has completed. */
data class PinResetAlert(
    val resetId: String,
    val completedAt: String?,
    val deviceModel: String?,
) {
    companion object {
        /**
         * Only reset_id uses reqString; completedAt and deviceModel stay nullable.
         */
        fun fromCmf(cmf: CmfObject) = PinResetAlert(
            resetId = cmf.reqString("reset_id"),
            completedAt = cmf.string("completed_at"),
            deviceModel = cmf.string("device_model"),
        )
    }
}
