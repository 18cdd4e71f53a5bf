package om.tikram.app.flow

/**
 * Defaults describe a fresh picker: stage starts at BRAND, nothing is selected, every list is
 * empty and continueEnabled is true. With no past brands, 7 brands keep search hidden and an
 * eighth shows it.
 */
data class EquipmentSelectionState(
    val selectedProblem: String? = null,
    val itemParentId: String? = null,
    val choicePath: String? = null,
    val stage: EquipmentPickerStage = EquipmentPickerStage.BRAND,
    val items: List<EquipmentSelectionChoice> = emptyList(),
    val selectedItemId: String? = null,
    val urgentProblems: List<EquipmentSelectionChoice> = emptyList(),
    val types: List<EquipmentSelectionChoice> = emptyList(),
    val selectedTypeId: String? = null,
    val typeUnknown: Boolean = false,
    val brands: List<EquipmentSelectionChoice> = emptyList(),
    val pastBrands: List<EquipmentSelectionChoice> = emptyList(),
    val selectedBrandId: String? = null,
    val otherBrandSelected: Boolean = false,
    val otherBrand: String = "",
    val brandUnknown: Boolean = false,
    val continueEnabled: Boolean = true,
    /** Whether the problem path takes the equipment step at all. */
    val stepEligible: Boolean = true,
) {
    /** Brand search is shown when there are past brands or at least eight brands in total. */
    val brandSearchShown: Boolean
        get() = pastBrands.isNotEmpty() || brands.size + pastBrands.size >= 8
}
