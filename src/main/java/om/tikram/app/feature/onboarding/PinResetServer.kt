package om.tikram.app.feature.onboarding

/**
 * The decisions the server can report during a PIN reset.
 */
sealed class PinResetServer {
    data object PhoneVerified : PinResetServer()
    /**
     * noteServer ignores this unless PhoneVerified came first.
     */
    data class SecondFactorAccepted(val factor: PinResetFactor) : PinResetServer()
    data object WaitExpired : PinResetServer()
    /** A non-positive `untilEpochMs` means no cooldown time is known. */
    data class CoolingOff(val untilEpochMs: Long) : PinResetServer()
    /**
     * A blank caseId means no case: noteServer stays on LockConfirm with an Unavailable error.
     */
    data class Locked(val caseId: String) : PinResetServer()
    data object Told : PinResetServer()
    data object Refused : PinResetServer()
    data object Cancelled : PinResetServer()
}
