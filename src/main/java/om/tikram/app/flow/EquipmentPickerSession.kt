package om.tikram.app.flow

/**
 * State of one equipment picker, including the [fence] it was opened with,
 * kept across TYPE/BRAND navigation and Back.
 */
data class EquipmentPickerSession(
    val fence: EquipmentSelectionFence,
    val stage: EquipmentPickerStage,
    val backStack: List<EquipmentPickerStage> = emptyList(),
    val fromHomeRoot: Boolean = false,
    val originParentId: String?,
    val afterSelectionParentId: String?,
    val targetProblemPath: String? = null,
    val items: List<EquipmentSelectionChoice> = emptyList(),
    val urgentProblems: List<EquipmentSelectionChoice> = emptyList(),
    val selectedItemId: String? = null,
    /** The item the type and brand stages ask about. */
    val subsystemId: String? = null,
    val choicePath: String? = null,
    val selection: EquipmentSelection = EquipmentSelection()
)
