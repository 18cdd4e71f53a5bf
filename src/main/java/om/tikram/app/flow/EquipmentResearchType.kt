/*
 * Pairs an equipment type ID with the brands offered for it.
 */
package om.tikram.app.flow

data class EquipmentResearchType(
    val id: String,
    val brands: List<EquipmentBrandChoice>,
)
