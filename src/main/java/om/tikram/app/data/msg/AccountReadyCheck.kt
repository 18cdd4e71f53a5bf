/*
 * An account counts as ready in both the Ready and NeedsRecovery switch states.
 */
package om.tikram.app.data.msg

internal fun isAccountReady(state: AccountSwitchState): Boolean {
    return state == AccountSwitchState.Ready || state == AccountSwitchState.NeedsRecovery
}
