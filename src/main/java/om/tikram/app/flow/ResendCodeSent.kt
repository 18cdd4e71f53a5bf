/*
 * Requests a fresh one-time code for the stored phone number in E.164 form.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.OtpSent
import om.tikram.app.design.e164

internal suspend fun FlowModel.resendCodeSent(): OtpSent =
    backend.session.requestOtp(e164(phoneDigits))
