/*
 * Names the screens of the PIN-reset and PIN-change flows that PinResetRules moves the gate
 * between.
 */
package om.tikram.app.feature.onboarding

enum class PinResetStep {
    Intro,
    PhoneCode,
    EmailCode,
    OwnerWait,
    Blocked,
    NewPin,
    ConfirmPin,
    Done,
    Alert,
    OwnerPrompt,
    LockConfirm,
    LockDone,
    ChangeCurrent,
    ChangeNew,
    ChangeConfirm,
    ChangeDone,
}
