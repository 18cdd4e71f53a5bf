package om.tikram.app.feature.ask

/** A group of rows; the title may be null. */
data class SubmenuSection(
    val title: String?,
    val rows: List<SubmenuRow>,
)
