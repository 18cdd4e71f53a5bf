/*
 * Builds the pages of a problem picker from a ProblemTree. The root page lists every category, a
 * category page lists its children or groups its leaves into sections, and deeper pages list only
 * the leaves below the chosen node. The equipment item page is built instead from lists the caller
 * supplies. Row text is split out of labels, category and deeper pages are deduplicated, and rows
 * get urgent, featured or common marks. The two composable helpers read the localized copy and
 * phrases that callers pass into the page builders as copy and phrases.
 */
package om.tikram.app.feature.ask

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R

/**
 * Row id of the skip row on the equipment item page, so the caller can tell that choice apart from
 * real item ids.
 */
const val EQUIPMENT_ITEM_SKIP_ROW = "_skip"

/**
 * English short names keyed by the same category ids as the names map in pickerPhrases.
 */
internal val defaultShortCategoryNames = mapOf(
    "ac" to "AC",
    "plumbing" to "Plumbing",
    "electrical" to "Electricity",
    "appliances" to "Appliances",
    "water" to "Tanks and heaters",
    "pool" to "Pool",
    "pest" to "Pests",
    "doors" to "Doors and windows",
    "building" to "Walls and floors",
    "outside" to "Outside",
    "garden" to "Garden",
    "cleaning" to "Cleaning",
    "carpentry" to "Carpentry",
    "handyman" to "Small jobs",
    "security" to "Security",
    "painting" to "Painting",
    "other" to "Something else"
)

/**
 * Builds a page from caller-given id and label pairs rather than from the tree's children. Urgent
 * rows come first, never open and carry the Urgent mark. Item rows open further, and an untitled
 * skip section is added only when skipTitle is not null. An empty list drops its whole section, so
 * with no urgent rows, no items and no skipTitle the page has no sections.
 */
fun ProblemTree.equipmentItemPage(
    categoryPath: String,
    items: List<Pair<String, String>>,
    urgent: List<Pair<String, String>>,
    urgentTitle: String,
    itemTitle: String,
    skipTitle: String? = null,
    lang: String = "en",
    copy: SubmenuCopy = SubmenuCopy(),
    phrases: PickerPhrases = PickerPhrases(),
): SubmenuPage {
    val category = categoryOf(categoryPath)
    // When categoryPath names no node, the page shows the category itself.
    val showing = node(categoryPath) ?: category
    val sections = listOfNotNull(
        urgent.takeIf { it.isNotEmpty() }?.let { rows ->
            SubmenuSection(urgentTitle, rows.map { (id, label) -> equipmentItemPageTile(lang, id, label, false, SubmenuMark.Urgent) })
        },
        items.takeIf { it.isNotEmpty() }?.let { rows ->
            SubmenuSection(itemTitle, rows.map { (id, label) -> equipmentItemPageTile(lang, id, label, true, SubmenuMark.None) })
        },
        skipTitle?.let {
            SubmenuSection(null, listOf(SubmenuRow(EQUIPMENT_ITEM_SKIP_ROW, it, null, SubmenuMark.None, true, null)))
        }
    )
    // The prompt switches to the item wording only when the shown node differs from its category.
    return SubmenuPage(
        categoryId = category.id,
        tile = category.tile,
        chip = label(showing.key, lang),
        headerIcon = headerIcon(showing),
        prompt = categoryPrompt(category.id, onItem = showing.key != category.key, phrases),
        sections = sections,
        somethingElse = true,
        copy = copy
    )
}

/**
 * Uses the node's own tile, or the tile of the home category when the id has no node or its node
 * has no tile.
 */
private fun ProblemTree.equipmentItemPageTile(lang: String, id: String, label: String, opens: Boolean, mark: SubmenuMark): SubmenuRow {
    val (title, description) = rowText(id, label, lang)
    return SubmenuRow(id, title, description, mark, opens, node(id)?.tile ?: homeCategoryOf(id).tile)
}

/**
 * Walks up from the node through parentId. On each node a tile is checked before an own glyph, so
 * the nearest ancestor with either wins. Reaching the top with neither gives an empty icon.
 */
private fun ProblemTree.headerIcon(node: ProblemNode): SubmenuHeaderIcon {
    var current: ProblemNode? = node
    while (current != null) {
        current.tile?.let { return SubmenuHeaderIcon(tile = it) }
        if (ProblemGlyphsV2.hasOwnGlyph(current.key)) return SubmenuHeaderIcon(glyphKey = current.key)
        current = parentId(current.key)?.let { node(it) }
    }
    return SubmenuHeaderIcon()
}

/**
 * A null parentId means the root page listing all categories. Any other id shows the category page
 * or a deeper node's leaves.
 */
fun ProblemTree.page(
    parentId: String?,
    lang: String = "en",
    copy: SubmenuCopy = SubmenuCopy(),
    phrases: PickerPhrases = PickerPhrases(),
): SubmenuPage {
    if (parentId == null) {
        // The full label becomes the description only when it differs from the short name. For
        // example, a full label of "Air conditioning" next to the short name "AC" is kept, while
        // an identical label would be dropped.
        val rows = categories.map {
            SubmenuRow(
                id = it.id,
                title = shortCategoryName(it.id, phrases),
                description = label(it.id, lang).takeIf { full -> full != shortCategoryName(it.id, phrases) },
                mark = SubmenuMark.None,
                opens = it.children.isNotEmpty(),
                tile = it.tile
            )
        }
        // The chip fills the allServices format with the real category count.
        return SubmenuPage(
            categoryId = null,
            tile = null,
            chip = String.format(phrases.allServices, realCategoryCount()),
            sections = listOf(SubmenuSection(title = null, rows = rows)),
            somethingElse = true,
            copy = copy,
            headerIcon = SubmenuHeaderIcon(),
            prompt = copy.whichService
        )
    }

    val category = categoryOf(parentId)
    // Compares against the category key first. An id with no node falls back to the category.
    val showing = if (parentId == category.key) category else node(parentId) ?: category
    val onCategory = showing.key == category.key
    val sections = (
        if (onCategory) categorySections(category, lang)
        else listOf(SubmenuSection(title = null, rows = leaves(showing).map { row(it, lang, SubmenuMark.None) }))
    ).map { it.copy(rows = distinctRows(it.rows)) }
    // A non-flat category page marks only urgent rows that don't open. Flat categories and deeper
    // pages also get featured and common marks in their first section.
    val marked = if (onCategory && !category.flat) markUrgentOnly(sections) else markFirstSection(sections)
    return SubmenuPage(
        categoryId = category.id,
        tile = category.tile,
        chip = label(showing.key, lang),
        sections = marked,
        headerIcon = headerIcon(showing),
        prompt = categoryPrompt(category.id, onItem = !onCategory, phrases),
        somethingElse = true,
        copy = copy
    )
}

/**
 * An id missing from the names map shows as the raw id.
 */
fun shortCategoryName(id: String, phrases: PickerPhrases = PickerPhrases()): String = phrases.names[id] ?: id

fun categoryPrompt(categoryId: String, onItem: Boolean, phrases: PickerPhrases = PickerPhrases()): String {
    // Appliances gets the item wording only on an item page, so this check must come before the
    // when. Unlisted categories fill the wrongWithCategory format with the lowered short name, for
    // example "Plumbing" becomes "plumbing".
    if (categoryId == "appliances" && onItem) return phrases.wrongWithItem
    return when (categoryId) {
        "garden" -> phrases.garden
        "appliances" -> phrases.appliance
        "pest" -> phrases.seen
        "cleaning" -> phrases.cleaning
        "painting" -> phrases.painting
        else -> String.format(phrases.wrongWithCategory, midSentence(shortCategoryName(categoryId, phrases)))
    }
}

/**
 * A non-flat category gives one untitled section with its children, where branches open and leaves
 * don't. A flat category keeps child order: each run of leaf children becomes an untitled section,
 * and each branch child becomes a section of its own leaves.
 */
private fun ProblemTree.categorySections(category: ProblemNode, lang: String): List<SubmenuSection> {
    if (!category.flat) {
        return listOf(SubmenuSection(title = null, rows = category.children.map { child ->
            if (child.children.isEmpty()) row(child, lang, SubmenuMark.None) else openingRow(child, lang)
        }))
    }
    val sections = mutableListOf<SubmenuSection>()
    val loose = mutableListOf<SubmenuRow>()
    fun flush() {
        if (loose.isNotEmpty()) {
            sections += SubmenuSection(title = null, rows = loose.toList())
            loose.clear()
        }
    }
    category.children.forEachIndexed { index, child ->
        if (child.children.isEmpty()) {
            loose += row(child, lang, SubmenuMark.None)
        } else {
            // Closing the pending leaves first keeps them above the branch that follows them.
            flush()
            // Only a branch that is the very first child gets no title, since nothing precedes it.
            sections += SubmenuSection(
                title = if (index == 0 && sections.isEmpty()) null else label(child.key, lang),
                rows = leaves(child).map { row(it, lang, SubmenuMark.None) }
            )
        }
    }
    // Leaves after the last branch are still pending here.
    flush()
    return sections
}

private fun ProblemTree.openingRow(node: ProblemNode, lang: String): SubmenuRow {
    val (title, description) = splitProblemLabel(label(node.key, lang))
    return SubmenuRow(node.key, title, description, SubmenuMark.None, true, node.tile ?: homeCategoryOf(node.key).tile)
}

/**
 * Cuts at whichever comes first of " / " or " (". For example, "Leak / under sink" gives ("Leak",
 * "under sink") and "Leak (kitchen)" gives ("Leak", "kitchen"). With no cut the whole trimmed
 * label is the title, and a blank remainder becomes null.
 */
internal fun splitProblemLabel(label: String): Pair<String, String?> {
    val cuts = listOf(label.indexOf(" / "), label.indexOf(" ("))
        .filter { it >= 0 }
        .minOrNull()
    if (cuts == null) return label.trim() to null
    val title = label.substring(0, cuts).trim()
    val cause = label.substring(cuts).trim().let {
        when {
            it.startsWith("/") -> it.removePrefix("/").trim()
            it.startsWith("(") && it.endsWith(")") -> it.substring(1, it.lastIndex).trim()
            else -> it
        }
    }
    return title to cause.takeIf { it.isNotBlank() }
}

/**
 * Depth-first and in child order. A node without children counts as its own single leaf.
 */
private fun leaves(node: ProblemNode): List<ProblemNode> =
    if (node.children.isEmpty()) listOf(node) else node.children.flatMap(::leaves)

private fun ProblemTree.row(node: ProblemNode, lang: String, mark: SubmenuMark): SubmenuRow {
    val (title, description) = rowText(node.key, label(node.key, lang), lang)
    // Leaf rows never open, and their tile always comes from the home category.
    return SubmenuRow(node.key, title, description, mark, opens = false, tile = homeCategoryOf(node.key).tile)
}

private val categoryGlyphKeys = mapOf(
    "doors" to "doors.door",
    "outside" to "outside.yard"
)

/**
 * Two category ids map to specific glyph keys, and every other id is used as its own glyph key.
 */
fun rowGlyphKey(id: String): String = categoryGlyphKeys[id] ?: id

fun ProblemTree.rowText(key: String, label: String, lang: String): Pair<String, String?> {
    val (title, fragments) = splitProblemLabel(label)
    // A description from the tree takes precedence over the text cut off the label.
    return title to (description(key, lang) ?: fragments)
}

/**
 * Hands dedupeProblemRows three things for each row: the node id, or the row id when there is no
 * node; the title and description joined with " / "; and the node's outcomeStrictness, or 0 when
 * there is no node.
 */
private fun ProblemTree.distinctRows(rows: List<SubmenuRow>): List<SubmenuRow> = dedupeProblemRows(
    rows,
    leafId = { row -> node(row.id)?.id ?: row.id },
    label = { row -> listOfNotNull(row.title, row.description).joinToString(" / ") },
    strictness = { row -> node(row.id)?.outcomeStrictness() ?: 0 }
)

/**
 * A missing node or any other cue counts as not urgent.
 */
private fun ProblemTree.urgent(id: String): Boolean {
    val cue = node(id)?.cue
    return cue == "safety" || cue == "gas"
}

private fun ProblemTree.markUrgentOnly(sections: List<SubmenuSection>): List<SubmenuSection> =
    sections.map { section ->
        section.copy(rows = section.rows.map { row ->
            if (!row.opens && urgent(row.id)) row.copy(mark = SubmenuMark.Urgent) else row
        })
    }

/**
 * In the first section, urgent rows get Urgent, the first non-urgent row gets Featured, and
 * positions 1 and 2 get Common unless an earlier case took them. For example, [gas, A, B, C]
 * becomes Urgent, Featured, Common, None. Later sections only get urgent marks.
 */
private fun ProblemTree.markFirstSection(sections: List<SubmenuSection>): List<SubmenuSection> {
    if (sections.isEmpty()) return sections
    return sections.mapIndexed { index, section ->
        if (index == 0) section.copy(rows = section.rows.mapIndexed { rowIndex, row ->
            row.copy(
                mark = when {
                    urgent(row.id) -> SubmenuMark.Urgent
                    rowIndex == section.rows.indexOfFirst { !urgent(it.id) } -> SubmenuMark.Featured
                    rowIndex == 1 || rowIndex == 2 -> SubmenuMark.Common
                    else -> SubmenuMark.None
                }
            )
        }) else section.copy(rows = section.rows.map { row ->
            if (urgent(row.id)) row.copy(mark = SubmenuMark.Urgent) else row
        })
    }
}

/**
 * Reads the resources during composition, so the copy follows the current locale.
 */
@Composable
fun pickerCopy(): SubmenuCopy = SubmenuCopy(
    mostCommon = stringResource(R.string.pk_most_common),
    common = stringResource(R.string.pk_common),
    urgent = stringResource(R.string.pk_urgent),
    elseTitle = stringResource(R.string.pk_else_title),
    elseHint = stringResource(R.string.pk_else_hint),
    back = stringResource(R.string.pk_back),
    mic = stringResource(R.string.pk_mic),
    type = stringResource(R.string.pk_type),
    whichService = stringResource(R.string.pk_which_service),
)

/**
 * The names keys match the category ids that shortCategoryName looks up.
 */
@Composable
fun pickerPhrases(): PickerPhrases = PickerPhrases(
    wrongWithItem = stringResource(R.string.pk_prompt_wrong_item),
    cleaning = stringResource(R.string.pk_prompt_cleaning),
    painting = stringResource(R.string.pk_prompt_painting),
    appliance = stringResource(R.string.pk_prompt_appliance),
    seen = stringResource(R.string.pk_prompt_pest),
    garden = stringResource(R.string.pk_prompt_garden),
    wrongWithCategory = stringResource(R.string.pk_prompt_wrong),
    names = mapOf(
        "ac" to stringResource(R.string.pk_cat_ac),
        "plumbing" to stringResource(R.string.pk_cat_plumbing),
        "electrical" to stringResource(R.string.pk_cat_electrical),
        "appliances" to stringResource(R.string.pk_cat_appliances),
        "water" to stringResource(R.string.pk_cat_water),
        "pool" to stringResource(R.string.pk_cat_pool),
        "pest" to stringResource(R.string.pk_cat_pest),
        "doors" to stringResource(R.string.pk_cat_doors),
        "building" to stringResource(R.string.pk_cat_building),
        "outside" to stringResource(R.string.pk_cat_outside),
        "garden" to stringResource(R.string.pk_cat_garden),
        "cleaning" to stringResource(R.string.pk_cat_cleaning),
        "carpentry" to stringResource(R.string.pk_cat_carpentry),
        "handyman" to stringResource(R.string.pk_cat_handyman),
        "security" to stringResource(R.string.pk_cat_security),
        "painting" to stringResource(R.string.pk_cat_painting),
        "other" to stringResource(R.string.pk_cat_other)
    ),
    allServices = stringResource(R.string.pk_all_services)
)

// Lowercases a leading capital so the name reads naturally inside a sentence; acronyms stay as they are.
fun midSentence(name: String): String =
    if (name.length >= 2 && name[0].isUpperCase() && name[1].isLowerCase()) name[0].lowercaseChar() + name.substring(1) else name

/**
 * Adds fixed paddings to the status height, plus three 30dp text lines scaled by the font. For
 * example, at fontScale 1 with the default status height, 20+10+10+40+22+90+22 gives 214.
 */
internal fun submenuHeaderHeightDp(fontScale: Float, statusDp: Float = 20f): Float =
    statusDp + 10f + 10f + 40f + 22f + (30f * fontScale) * 3f + 22f
