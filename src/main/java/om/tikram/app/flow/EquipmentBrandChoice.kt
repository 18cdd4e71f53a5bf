/*
 * Pairs an equipment brand name with the kind of evidence behind it.
 */
package om.tikram.app.flow

data class EquipmentBrandChoice(
    val name: String,
    val evidence: EquipmentBrandEvidence,
)
