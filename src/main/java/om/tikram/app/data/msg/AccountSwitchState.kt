/*
 * Names four account-switch states as plain constants with no attached behaviour.
 */
package om.tikram.app.data.msg

enum class AccountSwitchState {
  Checking,
  Ready,
  Draining,
  NeedsRecovery,
}
