/*
 * Groups an owner ID, a context key and four Long counters into one value compared field by field.
 */
package om.tikram.app.flow

data class EquipmentSelectionFence(
    val ownerId: String?,
    val authGeneration: Long,
    val contextKey: String?,
    val contextSelectionVersion: Long,
    val requestEpoch: Long,
    val pickerEpoch: Long,
)
