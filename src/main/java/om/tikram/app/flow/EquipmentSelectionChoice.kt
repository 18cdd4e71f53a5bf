package om.tikram.app.flow

/** One choice of the equipment picker: an item, an urgent problem, a type or a brand. */
data class EquipmentSelectionChoice(
    val id: String,
    val label: String,
)
