/*
 * Results of one picker step: show a stage, finish with an optional selection, or report an
 * invalid step.
 */
package om.tikram.app.flow

sealed interface EquipmentPickerAdvance {
    data class ShowStage(val session: EquipmentPickerSession) : EquipmentPickerAdvance
    data class Finish(
        val session: EquipmentPickerSession,
        val value: EquipmentSelectionValue?
    ) : EquipmentPickerAdvance

    data object Invalid : EquipmentPickerAdvance
}
