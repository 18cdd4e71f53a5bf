/*
 * Holds six boolean flags for the gas recovery controls; only canRecheck has a default, which is
 * false.
 */
package om.tikram.app.flow

data class DescribeRecoveryGasControls(
    val doneEnabled: Boolean,
    val showValveActions: Boolean,
    val waitingForQuestion: Boolean,
    val serverNoRecorded: Boolean,
    val shutNow: Boolean,
    val canRecheck: Boolean = false,
)
