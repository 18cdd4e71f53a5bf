/*
 * Records an equipment choice: type ID, brand or other-brand text, unknown flags and a skip flag.
 */
package om.tikram.app.flow

data class EquipmentSelection(
    val typeId: String? = null,
    val typeUnknown: Boolean = false,
    val brand: String? = null,
    val otherBrandSelected: Boolean = false,
    val otherBrand: String = "",
    val brandUnknown: Boolean = false,
    val skipped: Boolean = false,
)
