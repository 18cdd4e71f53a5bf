package om.tikram.app.data.msg

/** True once the account switch state has left [AccountSwitchState.Checking]. */
internal fun isNotChecking(state: AccountSwitchState): Boolean =
    state != AccountSwitchState.Checking
