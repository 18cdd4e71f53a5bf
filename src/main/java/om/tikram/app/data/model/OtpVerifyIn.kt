/*
 * Holds an OTP verification's phone, entered code, install id and app, which defaults to
 * "customer"; toCmf writes all four into a CmfObject, with installId stored under install_id.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class OtpVerifyIn(
    val phone: String,
    val code: String,
    val installId: String,
    val app: String = "customer",
) {
    fun toCmf(): CmfObject = cmfObject {
        put("phone", phone)
        put("code", code)
        put("install_id", installId)
        put("app", app)
    }
}
