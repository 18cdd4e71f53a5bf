package om.tikram.app.flow

import android.os.SystemClock
import java.net.SocketTimeoutException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.data.api.ErrorCodes
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.AppKind
import om.tikram.app.data.model.OtpSent
import om.tikram.app.design.e164
import om.tikram.app.design.isValidOmaniMobile
import om.tikram.app.feature.onboarding.OtpError
import om.tikram.app.feature.onboarding.PhoneError
import om.tikram.app.feature.onboarding.PinStage
import om.tikram.app.feature.onboarding.Role
import om.tikram.app.feature.onboarding.canSendCode

/** Digits in a sign-in code. */
internal const val OTP_LENGTH = 6

/** The lockout a refusal without its own figure stands for, in seconds. */
private const val DOCUMENTED_LOCK_S = 60

/** The resend wait when the server names none, in seconds. */
private const val DEFAULT_RESEND_S = 30

/** The app this sign-in is for: the partner app for a pro, the customer app otherwise. */
internal fun FlowModel.appKind(): String =
    backend.session.state.value.app?.takeIf { backend.session.state.value.signedIn }
        ?: if (role == Role.Pro) AppKind.PARTNER else AppKind.CUSTOMER

/** Seconds left on the send lockout of the number now typed; zero when it may be sent. */
fun FlowModel.phoneLockSecondsLeft(nowMs: Long): Int =
    lockSecondsLeft(phoneLockedDigits, phoneDigits, phoneLockedUntil, nowMs)

/** Seconds left on the code lockout of the number being signed in; zero when codes are taken. */
fun FlowModel.otpLockSecondsLeft(nowMs: Long): Int =
    lockSecondsLeft(otpLockedDigits, phoneDigits, otpLockedUntil, nowMs)

/**
 * Asks for a sign-in code for [FlowModel.phoneDigits]. [onSent] runs only once the code is on its
 * way; a refusal leaves the phone step showing why.
 */
fun FlowModel.sendCode(onSent: () -> Unit) {
    val digits = phoneDigits
    if (phoneSending) return
    if (!isValidOmaniMobile(digits)) {
        phoneError = PhoneError.Invalid
        return
    }
    if (!canSendCode(digits, phoneLockSecondsLeft(SystemClock.elapsedRealtime()))) return
    phoneSending = true
    phoneError = null
    phoneOffline = false
    sendJob = scope.launch {
        try {
            codeSent(sendCodeSent(digits))
            onSent()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            phoneError = sendRefused(e, digits)
            phoneOffline = phoneError == PhoneError.Offline
        } finally {
            phoneSending = false
            sendJob = null
        }
    }
}

/** Drops a send still in flight, so its late success opens nothing. */
fun FlowModel.cancelSend() {
    sendJob?.cancel()
    sendJob = null
    phoneSending = false
}

/** Asks for a new code for the same number, once the resend wait is over. */
fun FlowModel.resendCode() {
    if (verifying || SystemClock.elapsedRealtime() < otpResendAt) return
    val digits = phoneDigits
    scope.launch {
        try {
            codeSent(resendCodeSent())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // A send lockout stops codes for this number too.
            when (sendRefused(e, digits)) {
                PhoneError.TooMany -> {
                    otpLockedDigits = digits
                    otpLockedUntil = phoneLockedUntil
                    otpError = OtpError.Locked
                }
                PhoneError.Offline -> otpError = OtpError.Offline
                null -> Unit
                else -> showError(e)
            }
        }
    }
}

/** Clears the code step, for going back to the number. */
fun FlowModel.leaveOtp() {
    otpDigits = ""
    otpError = null
    otpTriesLeft = null
}

/**
 * Takes the typed code; a full code is checked with the server for the app of [FlowModel.role].
 * [onVerified] runs once the session is signed in, with the PIN step set to enter the device PIN
 * when one is set and to choose one when not.
 */
fun FlowModel.typeOtp(digits: String, onVerified: () -> Unit) {
    if (verifying) return
    otpDigits = digits.filter(Char::isDigit).take(OTP_LENGTH)
    otpError = null
    if (otpDigits.length < OTP_LENGTH || otpLockSecondsLeft(SystemClock.elapsedRealtime()) > 0) return
    val phone = phoneDigits
    val code = otpDigits
    val app = if (role == Role.Pro) AppKind.PARTNER else AppKind.CUSTOMER
    verifying = true
    scope.launch {
        try {
            backend.session.verifyOtp(e164(phone), code, app)
            // The steps after the code read the verified profile. The code is used up once accepted,
            // so a failed refresh only shows as a notice; the steps fall back where it is missing.
            try {
                backend.session.refreshMe()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                showError(e)
            }
            otpTriesLeft = null
            pinStage = if (backend.session.state.value.hasPin) PinStage.Enter else PinStage.Choose
            onVerified()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            otpError = codeRefused(e, phone)
            otpDigits = ""
        } finally {
            verifying = false
        }
    }
}

/** A code is on its way: the code step starts empty and the resend wait runs. */
private fun FlowModel.codeSent(sent: OtpSent) {
    otpResendAt = SystemClock.elapsedRealtime() + (sent.resendAfterS ?: DEFAULT_RESEND_S) * 1_000L
    otpDigits = ""
    otpError = null
    otpTriesLeft = null
}

/** Why a send was refused; a lockout is noted against [digits]. Other failures show as a notice. */
private fun FlowModel.sendRefused(error: Exception, digits: String): PhoneError? {
    if (error is SocketTimeoutException) return PhoneError.Timeout
    if (isOffline(error)) return PhoneError.Offline
    val api = error as? TikramApiException
    return when (api?.code) {
        ErrorCodes.INVALID_PHONE -> PhoneError.Invalid
        ErrorCodes.SMS_UNAVAILABLE -> PhoneError.Sms
        ErrorCodes.RATE_LIMITED, ErrorCodes.OTP_LOCKED -> {
            phoneLockedDigits = digits
            phoneLockedUntil = SystemClock.elapsedRealtime() + lockSeconds(api, DOCUMENTED_LOCK_S) * 1_000L
            PhoneError.TooMany
        }
        else -> {
            showError(error)
            null
        }
    }
}

/** Why a code was refused; a lockout is noted against [phone]. Other failures show as a notice. */
private fun FlowModel.codeRefused(error: Exception, phone: String): OtpError? {
    if (isOffline(error)) return OtpError.Offline
    val api = error as? TikramApiException
    return when (api?.code) {
        ErrorCodes.OTP_WRONG -> {
            otpTriesLeft = api.attemptsLeft
            OtpError.Wrong
        }
        ErrorCodes.OTP_LOCKED, ErrorCodes.RATE_LIMITED -> {
            otpLockedDigits = phone
            otpLockedUntil = SystemClock.elapsedRealtime() + lockSeconds(api, DOCUMENTED_LOCK_S) * 1_000L
            OtpError.Locked
        }
        ErrorCodes.OTP_EXPIRED -> OtpError.Expired
        ErrorCodes.NO_CODE -> OtpError.NoCode
        else -> {
            showError(error)
            null
        }
    }
}
