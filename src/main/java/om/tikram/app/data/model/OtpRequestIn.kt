/*
 * Holds an OTP request's phone, install id and channel, which defaults to "sms"; toCmf writes all
 * three into a CmfObject, with installId stored under install_id.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class OtpRequestIn(
    val phone: String,
    val installId: String,
    val channel: String = "sms",
) {
    fun toCmf(): CmfObject = cmfObject {
        put("phone", phone)
        put("channel", channel)
        put("install_id", installId)
    }
}
