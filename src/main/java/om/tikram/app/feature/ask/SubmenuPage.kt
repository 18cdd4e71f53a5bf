package om.tikram.app.feature.ask

/**
 * A sub-menu page.
 *
 * * [chip]/[headerIcon] describe the page header; [prompt] is the page's prompt text.
 * * [tile]/[categoryId] tag the page and may both be null.
 * * [somethingElse] marks whether the page offers a something-else row.
 */
data class SubmenuPage(
    val categoryId: String?,
    val tile: String?,
    val chip: String,
    val headerIcon: SubmenuHeaderIcon,
    val prompt: String,
    val sections: List<SubmenuSection>,
    val somethingElse: Boolean,
    /** In-page copy; defaults to [SubmenuCopy] with all of its defaults. */
    val copy: SubmenuCopy = SubmenuCopy(),
)
