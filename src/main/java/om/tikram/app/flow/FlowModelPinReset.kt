package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.data.model.PinReset
import om.tikram.app.feature.onboarding.ChangeOffer
import om.tikram.app.feature.onboarding.PinCommit
import om.tikram.app.feature.onboarding.PinResetError
import om.tikram.app.feature.onboarding.PinResetFactor
import om.tikram.app.feature.onboarding.PinResetGate
import om.tikram.app.feature.onboarding.PinResetRules
import om.tikram.app.feature.onboarding.PinResetServer
import om.tikram.app.feature.onboarding.PinResetStep
import om.tikram.app.feature.onboarding.PinStage
import om.tikram.app.feature.onboarding.endsReset
import om.tikram.app.feature.onboarding.pinResetErrorOf
import om.tikram.app.feature.onboarding.rfc3339EpochMs

/** Opens the forgotten-PIN reset at its introduction. */
fun FlowModel.beginForgotPin() {
    endPinResetCalls()
    pinResetGate = PinResetGate(coolingOffUntilEpochMs = pinResetGate.coolingOffUntilEpochMs)
}

/** Opens the PIN change at the current PIN. */
fun FlowModel.beginPinChange() {
    endPinResetCalls()
    pinResetGate = PinResetRules.beginChange()
}

/** Leaves the reset; one still open on the server is cancelled there too. */
fun FlowModel.cancelPinReset() {
    val ticket = pinResetTicket
    endPinResetCalls()
    pinResetGate = PinResetRules.cancel(pinResetGate)
    if (ticket != null && ticket.open) {
        scope.launch {
            try {
                backend.pinResets.cancel(ticket.id)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // The server ends a reset nobody finishes by itself; here it is already left.
            }
        }
    }
}

/**
 * Moves the reset on from its current step with the typed digits: start it, prove the phone,
 * prove the e-mail, take the new PIN and its confirmation. On a finished page [onFinished] runs.
 */
fun FlowModel.submitPinReset(onFinished: () -> Unit) {
    val gate = pinResetGate
    val digits = pinResetDigits
    when (gate.step) {
        PinResetStep.Done, PinResetStep.LockDone, PinResetStep.ChangeDone -> onFinished()
        PinResetStep.Intro -> pinResetCall {
            pinResetTicket = backend.pinResets.start()
            pinResetGate = PinResetRules.showPhone(pinResetGate)
        }
        PinResetStep.PhoneCode -> ticketCall { ticket ->
            val read = backend.pinResets.verifyPhone(ticket.id, digits)
            pinResetGate = PinResetRules.noteServer(pinResetGate, PinResetServer.PhoneVerified)
            afterPhoneProved(read)
        }
        PinResetStep.EmailCode -> ticketCall { ticket ->
            notePinResetTicket(backend.pinResets.verifyEmail(ticket.id, digits), PinResetFactor.Email)
        }
        PinResetStep.NewPin -> {
            pinResetFirst = digits
            pinResetDigits = ""
            pinResetGate = PinResetRules.moveToConfirm(gate)
        }
        PinResetStep.ConfirmPin -> when (val commit = PinResetRules.commitNewPin(gate, pinResetFirst, digits)) {
            PinCommit.Ready -> ticketCall { ticket ->
                val grant = backend.pinResets.complete(ticket, digits)
                pinResetTicket = grant.reset
                val cooled = PinResetRules.noteServer(
                    pinResetGate,
                    PinResetServer.CoolingOff(rfc3339EpochMs(grant.coolingOffUntil) ?: 0L),
                )
                pinResetGate = cooled.copy(step = PinResetStep.Done, mayReplacePin = false)
                pinStage = PinStage.Enter
                // The profile now carries the reset's alert, which the home reads from it.
                backend.session.refreshMe()
            }
            PinCommit.Mismatch, PinCommit.Short -> {
                pinResetFirst = null
                pinResetDigits = ""
                val error = if (commit == PinCommit.Short) PinResetError.Short else PinResetError.PinsDiffer
                pinResetGate = gate.copy(step = PinResetStep.NewPin, error = error)
            }
            PinCommit.Refused ->
                pinResetGate = gate.copy(step = PinResetStep.Blocked, mayReplacePin = false, error = PinResetError.SmsAlone)
        }
        else -> Unit
    }
}

/** Sends the code of the current step again. */
fun FlowModel.resendPinResetCode() {
    val step = pinResetGate.step
    ticketCall { ticket ->
        pinResetTicket = if (step == PinResetStep.EmailCode) {
            backend.pinResets.sendEmailCode(ticket.id)
        } else {
            backend.pinResets.resendPhoneCode(ticket.id)
        }
    }
}

/** The old PIN came back to mind: when it is right the reset ends and [onUnlocked] runs. */
fun FlowModel.rememberOldPin(onUnlocked: () -> Unit) {
    val digits = pinResetDigits
    pinResetCall {
        if (backend.session.checkPin(digits)) {
            cancelPinReset()
            pinStage = PinStage.Enter
            onUnlocked()
        } else {
            pinResetDigits = ""
            pinResetGate = pinResetGate.copy(error = PinResetError.WrongCurrent)
        }
    }
}

/** Shows the lock confirmation. */
fun FlowModel.openPinResetLock() {
    pinResetGate = PinResetRules.showLock(pinResetGate)
}

/** Locks the account against the reset; without a reset to lock, the lock stays unavailable. */
fun FlowModel.confirmPinResetLock() {
    if (pinResetTicket == null) {
        pinResetGate = PinResetRules.localLockFailed(pinResetGate)
        return
    }
    ticketCall(onFail = { pinResetGate = PinResetRules.localLockFailed(pinResetGate) }) { ticket ->
        pinResetGate = PinResetRules.noteServer(pinResetGate, PinResetServer.Locked(backend.pinResets.lock(ticket.id)))
    }
}

/** The finished reset was the person's own: the alert is acknowledged and the reset left. */
fun FlowModel.acknowledgePinReset() {
    ticketCall { ticket ->
        backend.pinResets.acknowledge(ticket.id)
        pinResetGate = PinResetRules.cancel(PinResetRules.itWasMe(pinResetGate))
        pinResetTicket = null
    }
}

/** Approves the reset shown to this account's owner. */
fun FlowModel.approveShownReset() {
    ticketCall { ticket ->
        pinResetTicket = backend.pinResets.decide(ticket.id, approve = true)
        pinResetGate = pinResetGate.copy(ownerApproved = true, approvalSent = true, error = null)
    }
}

/** Denies the reset shown to this account's owner; the prompt starts over. */
fun FlowModel.denyShownReset() {
    ticketCall { ticket ->
        backend.pinResets.decide(ticket.id, approve = false)
        pinResetTicket = null
        pinResetGate = PinResetRules.cancel(pinResetGate)
    }
}

/**
 * Moves the PIN change on: the current PIN is checked, then the new one is taken and confirmed.
 * On the finished page [onDone] runs.
 */
fun FlowModel.submitPinChange(onDone: () -> Unit) {
    val gate = pinResetGate
    val digits = pinResetDigits
    pinResetDigits = ""
    when (gate.step) {
        PinResetStep.ChangeCurrent -> pinResetCall {
            if (backend.session.checkPin(digits)) {
                pinResetPrevious = digits
                pinResetGate = pinResetGate.copy(step = PinResetStep.ChangeNew, error = null)
            } else {
                pinResetGate = pinResetGate.copy(error = PinResetError.WrongCurrent)
            }
        }
        PinResetStep.ChangeNew -> {
            pinResetFirst = digits
            pinResetGate = gate.copy(step = PinResetStep.ChangeConfirm, error = null)
        }
        PinResetStep.ChangeConfirm -> {
            val current = pinResetPrevious.orEmpty()
            when (PinResetRules.changeOffer(current, pinResetFirst.orEmpty(), digits, current.isNotEmpty())) {
                ChangeOffer.Ready -> pinResetCall {
                    backend.session.setPin(digits)
                    pinResetPrevious = null
                    pinResetFirst = null
                    pinResetGate = pinResetGate.copy(step = PinResetStep.ChangeDone, error = null)
                }
                ChangeOffer.WrongCurrent -> pinResetGate = PinResetRules.beginChange().copy(error = PinResetError.WrongCurrent)
                ChangeOffer.Mismatch -> pinResetGate = gate.copy(step = PinResetStep.ChangeNew, error = PinResetError.PinsDiffer)
                ChangeOffer.Short -> pinResetGate = gate.copy(step = PinResetStep.ChangeNew, error = PinResetError.Short)
            }
        }
        PinResetStep.ChangeDone -> onDone()
        else -> Unit
    }
}

/** Notes what the server now says of the reset, after [factor] was asked for. */
internal fun FlowModel.notePinResetTicket(read: PinReset, factor: PinResetFactor) {
    pinResetTicket = read
    pinResetDigits = ""
    pinResetGate = when (read.status) {
        PinReset.APPROVED -> PinResetRules.noteServer(
            PinResetRules.noteServer(pinResetGate, PinResetServer.SecondFactorAccepted(factor)),
            PinResetServer.CoolingOff(rfc3339EpochMs(read.coolingOffUntil) ?: 0L),
        )
        PinReset.DENIED ->
            pinResetGate.copy(step = PinResetStep.Blocked, factor = null, mayReplacePin = false, error = PinResetError.Denied)
        PinReset.EXPIRED -> PinResetRules.noteServer(pinResetGate, PinResetServer.WaitExpired)
        PinReset.FAILED, PinReset.CANCELLED, PinReset.COMPLETED ->
            pinResetGate.copy(step = PinResetStep.Blocked, factor = null, mayReplacePin = false, error = PinResetError.Ended)
        // Still waiting for the factor.
        else -> pinResetGate
    }
}

/** A failed reset call: an error that ends the reset blocks it, any other is shown on the step. */
internal fun FlowModel.pinResetFailed(error: Throwable) {
    val reason = pinResetErrorOf(error)
    pinResetDigits = ""
    pinResetGate = if (reason.endsReset()) {
        pinResetGate.copy(step = PinResetStep.Blocked, factor = null, mayReplacePin = false, error = reason)
    } else {
        pinResetGate.copy(error = reason)
    }
}

/** The phone is proved: go on to the second factor the server names. */
private suspend fun FlowModel.afterPhoneProved(read: PinReset) {
    pinResetTicket = read
    pinResetDigits = ""
    when (read.secondFactor) {
        PinReset.FACTOR_EMAIL -> {
            pinResetTicket = backend.pinResets.sendEmailCode(read.id)
            pinResetGate = pinResetGate.copy(step = PinResetStep.EmailCode, error = null)
        }
        PinReset.FACTOR_OWNER -> {
            pinResetGate = pinResetGate.copy(step = PinResetStep.OwnerWait, error = null)
            val epoch = pinResetEpoch
            pinResetJob = scope.launch { awaitPinResetOwner(epoch, read.id) }
        }
        else -> pinResetGate = pinResetGate.copy(
            step = PinResetStep.Blocked,
            factor = null,
            mayReplacePin = false,
            error = PinResetError.NoSecondFactor,
        )
    }
}

/** Stops whatever the reset has running; their late replies are dropped. */
internal fun FlowModel.endPinResetCalls() {
    pinResetEpoch++
    pinResetJob?.cancel()
    pinResetJob = null
    pinResetBusy = false
    pinResetDigits = ""
    pinResetTicket = null
    pinResetFirst = null
    pinResetPrevious = null
}

/** Runs one reset call, busy while it runs; a failure goes to [onFail], else to [pinResetFailed]. */
private fun FlowModel.pinResetCall(onFail: ((Throwable) -> Unit)? = null, block: suspend () -> Unit) {
    if (pinResetBusy) return
    pinResetBusy = true
    pinResetGate = pinResetGate.copy(error = null)
    pinResetJob = scope.launch {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            onFail?.invoke(e) ?: pinResetFailed(e)
        } finally {
            pinResetBusy = false
        }
    }
}

/** [pinResetCall] on the open reset; without one there is nothing to call. */
private fun FlowModel.ticketCall(onFail: ((Throwable) -> Unit)? = null, block: suspend (PinReset) -> Unit) {
    val ticket = pinResetTicket ?: return
    pinResetCall(onFail) { block(ticket) }
}
