/*
 * Turns a CMF object describing a device replacement request into a data class, taking the old
 * device's model and last-seen time from a nested "old_device" object.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A device replacement request. */
data class DeviceReplacement(
    val id: String,
    val status: String,
    val oldDeviceModel: String? = null,
    val oldDeviceLastSeenAt: String? = null,
    val confirmer: String? = null,
) {
    companion object {
        /**
         * Only id and status use reqString; if "old_device" is missing, both of its fields stay
         * null.
         */
        fun fromCmf(o: CmfObject) = DeviceReplacement(
            id = o.reqString("id"),
            status = o.reqString("status"),
            oldDeviceModel = o.obj("old_device")?.string("model"),
            oldDeviceLastSeenAt = o.obj("old_device")?.string("last_seen_at"),
            confirmer = o.string("confirmer"),
        )
    }
}
