/*
 * Plain enum of reset failure outcomes whose constants carry no data, so callers can tell them
 * apart only by identity or declaration order.
 */
package om.tikram.app.feature.onboarding

/** Ways a PIN reset can fail. */
enum class PinResetError {
    SmsAlone,
    WaitDoesNotFinish,
    SameDevice,
    PinsDiffer,
    WrongCurrent,
    Short,
    Unavailable,
    WrongCode,
    CodeExpired,
    Locked,
    NotSent,
    NoSecondFactor,
    NeedsSupport,
    Limit,
    Expired,
    Denied,
    Ended,
    Failed,
}
