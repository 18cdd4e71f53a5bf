/*
 * Immutable holder pairing a selection fence with an optional route key, value and return details;
 * omitEquipment defaults to false.
 */
package om.tikram.app.flow

data class CompletedEquipmentSelection(
    val fence: EquipmentSelectionFence,
    val itemRouteKey: String?,
    val value: EquipmentSelectionValue?,
    val omitEquipment: Boolean = false,
    val returnSession: EquipmentPickerSession? = null,
    val returnProblemPath: String? = null,
)
