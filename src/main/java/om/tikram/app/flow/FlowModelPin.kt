package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.data.api.ErrorCodes
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.AppKind
import om.tikram.app.data.model.DeviceReplacement
import om.tikram.app.data.model.PinReset
import om.tikram.app.feature.onboarding.PinStage

/** Digits in a device PIN. */
internal const val PIN_LENGTH = 6

/**
 * Takes the typed PIN. A chosen PIN is asked again; once the repeat matches it is saved and this
 * device registered, and [onNeedsRepeat] runs. An existing PIN is checked, and [onConfirmed]
 * runs when it is right.
 */
fun FlowModel.typePin(digits: String, onNeedsRepeat: () -> Unit, onConfirmed: () -> Unit) {
    if (!keyReady) return
    pinDigits = digits.filter(Char::isDigit).take(PIN_LENGTH)
    pinFailed = false
    if (pinDigits.length < PIN_LENGTH) return
    val typed = pinDigits
    when (pinStage) {
        PinStage.Choose -> {
            pinChosen = typed
            pinMismatch = false
            pinDigits = ""
            pinStage = PinStage.Repeat
        }
        PinStage.Repeat ->
            if (typed == pinChosen) {
                saveNewPin(typed, onNeedsRepeat)
            } else {
                // A repeat that differs starts the choice again.
                retreatPinToChoose()
                pinMismatch = true
            }
        PinStage.Enter -> launchAction(onFail = { pinDigits = "" }) {
            val right = backend.session.checkPin(typed)
            pinDigits = ""
            if (right) onConfirmed() else pinFailed = true
        }
    }
}

/** Back from the repeat to choosing the PIN afresh. */
fun FlowModel.retreatPinToChoose() {
    pinStage = PinStage.Choose
    pinChosen = null
    pinDigits = ""
    pinMismatch = false
}

/** After a new PIN and this device's registration: the partner's or the customer's next step. */
fun FlowModel.goAfterNewPin(go: (String) -> Unit) {
    val state = backend.session.state.value
    go(if (appKind() == AppKind.PARTNER) partnerStepAfterPin(state) else customerStepAfterPin(state))
}

/** Saves [pin] as the device PIN, then registers this device; [onDone] runs once both hold. */
private fun FlowModel.saveNewPin(pin: String, onDone: () -> Unit) {
    keyReady = false
    keyProgress = 0f
    scope.launch {
        try {
            backend.session.setPin(pin)
            pinChosen = null
            pinDigits = ""
            keyProgress = 0.5f
            registerThisDevice(onDone)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // The PIN was not saved: choose it again.
            retreatPinToChoose()
            showError(e)
        } finally {
            keyProgress = 1f
            keyReady = true
        }
    }
}

/**
 * Registers this device for the signed-in account. A refusal the PIN step can answer is noted
 * there: the account already has a phone, this phone is linked already, or registration is
 * restricted until a tester code is given.
 */
internal suspend fun FlowModel.registerThisDevice(onDone: () -> Unit) {
    if (!backend.session.state.value.deviceRegistered) {
        try {
            backend.session.registerDevice(appKind())
        } catch (refused: TikramApiException) {
            when (refused.code) {
                ErrorCodes.DEVICE_EXISTS -> pinDeviceExists = true
                ErrorCodes.DEVICE_ID_TAKEN -> pinDeviceLinked = true
                ErrorCodes.DEVICE_RESTRICTED -> pinAbuseMessage = refused.message
                else -> throw refused
            }
            return
        }
    }
    pinDeviceExists = false
    pinDeviceLinked = false
    pinAbuseMessage = null
    onDone()
}

/** This phone is linked to the account already: take the account as it is and go on. */
fun FlowModel.continueLinkedPhone(onDone: () -> Unit) {
    launchAction {
        backend.session.refreshMe()
        pinDeviceLinked = false
        onDone()
    }
}

/** Registers again with the tester code typed after a restricted registration. */
fun FlowModel.retryAbuseRegistration(onDone: () -> Unit) {
    backend.session.setPendingTesterCode(pinTesterCode)
    launchAction { registerThisDevice(onDone) }
}

/** Asks to move the account from its other phone to this one. */
fun FlowModel.requestPinDeviceReplacement(onDone: () -> Unit) {
    launchAction {
        val replacement = backend.session.requestDeviceReplacement(appKind())
        pinDeviceExists = false
        noteReplacement(replacement, onDone)
    }
}

/** Reads the pending replacement again; [onDone] runs once it went through. */
fun FlowModel.checkPinDeviceReplacement(onDone: () -> Unit) {
    val id = pinReplacementId ?: backend.session.pendingDeviceReplacementId() ?: return
    if (pinReplacementChecking) return
    pinReplacementChecking = true
    launchAction(onFail = { pinReplacementChecking = false }) {
        noteReplacement(backend.session.deviceReplacement(id), onDone)
        pinReplacementChecking = false
    }
}

/** Loads who must confirm the pending replacement, for the prompt the PIN step shows. */
internal suspend fun FlowModel.loadReplacementPrompt() {
    val id = pinReplacementId ?: return
    try {
        val replacement = backend.session.deviceReplacement(id)
        if (id == pinReplacementId) noteReplacementPrompt(replacement)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // The prompt stays as it was; checking again reads the replacement anew.
    }
}

/** Replacement states that went through. */
private val REPLACED = setOf("confirmed", "recovered")

/** A confirmed replacement completes and goes on; a pending one waits; any other was refused. */
private fun FlowModel.noteReplacement(replacement: DeviceReplacement, onDone: () -> Unit) {
    pinReplacementId = replacement.id
    if (replacement.status in REPLACED) {
        backend.session.completeDeviceReplacement(replacement.id)
        pinReplacementPending = false
        onDone()
    } else {
        noteReplacementPrompt(replacement)
    }
}

private fun FlowModel.noteReplacementPrompt(replacement: DeviceReplacement) {
    pinReplacementPending = replacement.status == "pending"
    pinReplacementDenied = replacement.status != "pending" && replacement.status !in REPLACED
    pinReplacementAskOwner = replacement.confirmer == PinReset.FACTOR_OWNER
}
