/*
 * Lists the three picker steps a session and its back stack record.
 */
package om.tikram.app.flow

enum class EquipmentPickerStage { ITEM, TYPE, BRAND }
