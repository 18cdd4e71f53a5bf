/*
 * Carries an equipment choice as an optional type id, brand and other-brand text, each defaulting
 * to null.
 */
package om.tikram.app.flow

data class EquipmentSelectionValue(
    val typeId: String? = null,
    val brand: String? = null,
    val brandOther: String? = null,
)
