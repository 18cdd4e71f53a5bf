package om.tikram.app.flow

import om.tikram.app.data.model.OtpSent
import om.tikram.app.design.e164

// OTP request

internal suspend fun FlowModel.sendCodeSent(digits: String): OtpSent = backend.session.requestOtp(e164(digits))
