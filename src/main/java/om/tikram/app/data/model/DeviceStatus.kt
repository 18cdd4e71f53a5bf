/*
 * Builds a device status from a CMF object, reading every field through a nullable lookup, so any
 * property of the result may be null.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * Device status payload.
 *
 * `tier` / `tier_message` are optional and null when absent.
 */
data class DeviceStatus(
    val deviceId: String?,
    val app: String?,
    val status: String?,
    val epoch: Long?,
    val model: String?,
    val activatedAt: String?,
    val serverTime: String?,
    val tier: String? = null,
    val tierMessage: String? = null,
) {
    companion object {
        /**
         * Epoch is the only number, read with long(); each snake_case key maps to the camelCase
         * property of the same name.
         */
        fun fromCmf(o: CmfObject) = DeviceStatus(
            deviceId = o.string("device_id"),
            app = o.string("app"),
            status = o.string("status"),
            epoch = o.long("epoch"),
            model = o.string("model"),
            activatedAt = o.string("activated_at"),
            serverTime = o.string("server_time"),
            tier = o.string("tier"),
            tierMessage = o.string("tier_message"),
        )
    }
}
