package om.tikram.app.feature.onboarding

/**
 * Pure rules for the PIN-reset and PIN-change flows: each function takes the
 * current [PinResetGate] and returns the next one.
 */
object PinResetRules {
    /**
     * six() requires exactly this many characters, each passing Char.isDigit.
     */
    const val LENGTH = 6

    /** Enter the phone code step; any earlier phone proof and factor are cleared. */
    fun showPhone(gate: PinResetGate): PinResetGate =
        gate.copy(
            step = PinResetStep.PhoneCode,
            phoneProvedByServer = false,
            factor = null,
            mayReplacePin = false,
            error = null,
        )

    fun noteServer(gate: PinResetGate, decision: PinResetServer): PinResetGate =
        when (decision) {
            PinResetServer.PhoneVerified ->
                gate.copy(phoneProvedByServer = true, factor = null, mayReplacePin = false, error = null)
            is PinResetServer.SecondFactorAccepted -> acceptFactor(gate, decision.factor)
            // Unlike Refused, this also drops the cooldown time.
            PinResetServer.WaitExpired ->
                gate.copy(
                    step = PinResetStep.Blocked,
                    factor = null,
                    mayReplacePin = false,
                    coolingOffUntilEpochMs = null,
                    error = PinResetError.WaitDoesNotFinish,
                )
            is PinResetServer.CoolingOff ->
                // A cooldown time is kept only while the PIN may be replaced and the server gave a time.
                if (gate.mayReplacePin && decision.untilEpochMs > 0L) {
                    // mayReplacePin is left as it was.
                    gate.copy(coolingOffUntilEpochMs = decision.untilEpochMs)
                } else {
                    // Without a usable time, permission to replace the PIN is withdrawn.
                    gate.copy(mayReplacePin = false, coolingOffUntilEpochMs = null)
                }
            // Everything but the cooldown time goes back to the defaults.
            PinResetServer.Cancelled ->
                PinResetGate(coolingOffUntilEpochMs = gate.coolingOffUntilEpochMs)
            is PinResetServer.Locked ->
                gate.copy(
                    step = if (decision.caseId.isBlank()) PinResetStep.LockConfirm else PinResetStep.LockDone,
                    mayReplacePin = false,
                    caseId = decision.caseId.ifBlank { null },
                    error = if (decision.caseId.isBlank()) PinResetError.Unavailable else null,
                )
            PinResetServer.Told ->
                gate.copy(step = PinResetStep.Alert, mayReplacePin = false, error = null)
            // Blocks like WaitExpired, but the cooldown time is kept.
            PinResetServer.Refused ->
                gate.copy(
                    step = PinResetStep.Blocked,
                    factor = null,
                    mayReplacePin = false,
                    error = PinResetError.Unavailable,
                )
        }

    /**
     * The new PIN may be committed only when replacing is allowed, the accepted
     * factor is e-mail or household owner, and the confirm step is showing.
     */
    fun commitNewPin(gate: PinResetGate, first: String?, second: String): PinCommit {
        // A null factor or any other factor refuses the commit.
        val factorAccepted = gate.factor == PinResetFactor.Email || gate.factor == PinResetFactor.HouseholdOwner
        // The gate is checked before the PIN values, so a closed gate never reports Short or
        // Mismatch.
        if (!gate.mayReplacePin || !factorAccepted || gate.step != PinResetStep.ConfirmPin) return PinCommit.Refused
        // A null first entry counts as Short.
        if (!six(first) || !six(second)) return PinCommit.Short
        if (first != second) return PinCommit.Mismatch
        return PinCommit.Ready
    }

    /**
     * The normal change. `current` is what the person typed; `currentMatches` says
     * whether it was found to be the current PIN.
     */
    internal fun changeOffer(current: String, next: String, confirm: String, currentMatches: Boolean): ChangeOffer {
        // A current PIN that is not six digits is reported as WrongCurrent even when
        // currentMatches is true.
        if (!six(current) || !currentMatches) return ChangeOffer.WrongCurrent
        if (!six(next) || !six(confirm)) return ChangeOffer.Short
        if (next != confirm) return ChangeOffer.Mismatch
        return ChangeOffer.Ready
    }

    /** Another device approves; the device under reset never approves itself. */
    fun mayApprove(subjectDeviceId: String, approverDeviceId: String): Boolean =
        subjectDeviceId.isNotBlank() && approverDeviceId.isNotBlank() && subjectDeviceId != approverDeviceId

    /**
     * Neither outcome grants mayReplacePin; approval only sets ownerApproved.
     */
    fun approve(gate: PinResetGate, subjectDeviceId: String, approverDeviceId: String): PinResetGate =
        if (mayApprove(subjectDeviceId, approverDeviceId)) {
            gate.copy(mayReplacePin = false, error = null, ownerApproved = true)
        } else {
            gate.copy(mayReplacePin = false, error = PinResetError.SameDevice, ownerApproved = false)
        }

    /** A denial starts over, keeping only the cooldown time. */
    fun deny(gate: PinResetGate, subjectDeviceId: String, approverDeviceId: String): PinResetGate =
        if (mayApprove(subjectDeviceId, approverDeviceId)) {
            // An invalid device pair is handled like a failed approve and does not start over.
            PinResetGate(coolingOffUntilEpochMs = gate.coolingOffUntilEpochMs)
        } else {
            gate.copy(mayReplacePin = false, error = PinResetError.SameDevice, ownerApproved = false)
        }

    /**
     * Only the alert flag changes; the step stays as it is.
     */
    fun itWasMe(gate: PinResetGate): PinResetGate = gate.copy(alertPending = false)

    fun showLock(gate: PinResetGate): PinResetGate =
        gate.copy(step = PinResetStep.LockConfirm, mayReplacePin = false, caseId = null, error = null)

    /** The local lock failed: stay on the lock confirmation with an error. */
    fun localLockFailed(gate: PinResetGate): PinResetGate =
        gate.copy(
            step = PinResetStep.LockConfirm,
            mayReplacePin = false,
            caseId = null,
            error = PinResetError.Unavailable,
        )

    /**
     * A fresh gate, so no cooldown time carries over into a normal change.
     */
    fun beginChange(): PinResetGate = PinResetGate(step = PinResetStep.ChangeCurrent)

    /** Moves from the new-PIN entry to its confirmation; any other state is blocked. */
    fun moveToConfirm(gate: PinResetGate): PinResetGate =
        if (gate.mayReplacePin && gate.step == PinResetStep.NewPin) {
            gate.copy(step = PinResetStep.ConfirmPin, error = null)
        } else {
            // Any other step or a closed gate ends in Blocked with a SmsAlone error.
            gate.copy(step = PinResetStep.Blocked, mayReplacePin = false, error = PinResetError.SmsAlone)
        }

    /** Starts over, keeping only the cooldown time. */
    fun cancel(gate: PinResetGate): PinResetGate =
        PinResetGate(coolingOffUntilEpochMs = gate.coolingOffUntilEpochMs)

    private fun acceptFactor(gate: PinResetGate, factor: PinResetFactor): PinResetGate =
        // A second factor counts only after the server has confirmed the phone.
        if (!gate.phoneProvedByServer) {
            gate.copy(factor = null, mayReplacePin = false, error = PinResetError.SmsAlone)
        } else {
            // In these rules this is the only place mayReplacePin becomes true.
            gate.copy(step = PinResetStep.NewPin, factor = factor, mayReplacePin = true, error = null)
        }

    private fun six(value: String?): Boolean = value != null && value.length == LENGTH && value.all(Char::isDigit)
}
