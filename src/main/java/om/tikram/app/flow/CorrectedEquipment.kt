/*
 * Holds one nullable equipment choice as a value compared by content.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.EquipmentChoice

data class CorrectedEquipment(val choice: EquipmentChoice?)
