package om.tikram.app.feature.ask

/**
 * One row of a [SubmenuSection]; [description] may be null.
 */
data class SubmenuRow(
    val id: String,
    val title: String,
    val description: String?,
    val mark: SubmenuMark,
    val opens: Boolean,
    /** Tile id of a nested sub-menu this row leads to; may be null. */
    val tile: String?,
)
