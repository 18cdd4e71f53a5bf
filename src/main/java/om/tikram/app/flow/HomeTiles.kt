package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.Category
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.Household
import om.tikram.app.feature.ask.ProblemTree
import om.tikram.app.feature.home.BaytiCard
import om.tikram.app.feature.home.ServiceTile
import om.tikram.app.feature.home.withAllTile
import om.tikram.app.feature.onboarding.AiDeclinedScreen
import om.tikram.app.feature.onboarding.AiDeclinedUiState
import om.tikram.app.feature.onboarding.wilayatOptions

/**
 * Shown after AI consent was declined: turning AI on grants consent and continues; skipping abandons the
 * refused send and signs out.
 */
@Composable
fun AiDeclinedRoute(model: FlowModel, done: () -> Unit, root: (String) -> Unit, back: (() -> Unit)?) {
    val ui = AiDeclinedUiState(saving = model.aiConsentSaving, failed = model.aiConsentFailed)
    AiDeclinedScreen(
        ui = ui,
        onTurnOn = { model.grantAiConsent(done) },
        onSkip = {
            model.abandonRefusedSend()
            model.signOut(root)
        },
        onBack = back,
    )
}

/** The built-in label for a home-tile key; an unknown key reads as "More". */
fun homeTileLabel(key: String): Int =
    when (key) {
        "ac" -> R.string.hm_cat_ac

        "pest" -> R.string.hm_cat_pest

        "plumb" -> R.string.hm_cat_plumb

        "paint" -> R.string.hm_cat_paint

        "elec" -> R.string.hm_cat_elec

        "garden" -> R.string.hm_cat_garden

        "pool" -> R.string.hm_cat_pool

        "water" -> R.string.hm_cat_water

        "appl" -> R.string.hm_cat_appl

        "clean" -> R.string.hm_cat_clean

        "other" -> R.string.hm_cat_other

        else -> R.string.hm_more
    }

/**
 * The home service tiles: the tile keys (without "more"), each named from the live catalogue when it has a
 * name for it, else by its built-in label; an optional Handyman tile and the "All" tile are added last.
 */
@Composable
fun homeTiles(categories: List<Category>?, realCategories: Int?, hasExtra: Boolean): List<ServiceTile> {
    val tiles =
        homeTileKeys()
            .filter { it != "more" }
            .map { key ->
                val label = categories?.let { catalogueNameForTile(it, key) } ?: stringResource(homeTileLabel(key))
                ServiceTile(key = key, label = label)
            }
    val extra = if (hasExtra) ServiceTile(key = "handy", label = stringResource(R.string.pk_cat_handyman)) else null
    val allLabel =
        if (realCategories != null) {
            // The real category count fills the hm_more placeholder; without a count the plain
            // hm_all label is used.
            stringResource(R.string.hm_more, realCategories)
        } else {
            stringResource(R.string.hm_all)
        }
    return withAllTile(tiles, extra, allLabel)
}

/**
 * The home's "My Bayti" card for the first home of [household], else `null`. The name is the home's own label,
 * or else the household name; the place is the area and the wilayat; a missing due date reads as hm_next.
 */
@Composable
internal fun baytiCard(household: Household?, language: String): BaytiCard? {
    if (household == null) return null
    // Only the first home gets a card; a household with no homes shows none.
    val home = household.homes.firstOrNull() ?: return null
    val stats =
        formatLandingCounts(
            stringResource(R.string.flow_bayti_counts),
            (home.counts["ac"] ?: 0L).toInt(),
            (home.counts["tank"] ?: 0L).toInt(),
            (home.counts["heater"] ?: 0L).toInt(),
            language,
        )
    val specs = listOfNotNull(home.label, stats).joinToString(" · ")
    // A blank home label falls back to the household name; when both are blank or missing the card
    // has no name.
    val name = home.label?.takeIf { it.isNotBlank() } ?: household.name?.takeIf { it.isNotBlank() }
    // The area is left out when the name already carries it.
    val area =
        home.area
            ?.takeIf { it.isNotBlank() }
            ?.takeUnless { name != null && name.contains(it, ignoreCase = true) }
    // Trimmed before the lookup, so surrounding spaces in a saved code still match a listed
    // wilayat.
    val wilayat = home.wilayat?.trim()?.takeIf { it.isNotBlank() }
    val listedWilayat =
        wilayat?.let { code -> wilayatOptions.firstOrNull { it.code.equals(code, ignoreCase = true) }?.label }
    // A known wilayat code reads as its localized name; anything else shows as saved.
    val displayedWilayat = if (listedWilayat != null) stringResource(listedWilayat) else wilayat
    // For example, area "Qurum" with an unlisted wilayat "X" gives "Qurum · X"; with neither part
    // the address is null.
    val address = listOfNotNull(area, displayedWilayat).joinToString(" · ").takeIf { it.isNotBlank() }
    val nextDue = home.nextDue ?: stringResource(R.string.hm_next)
    return baytiCardOf(home, specs, nextDue, name, address, stats)
}

/** Builds the "My Bayti" card from its already resolved texts. */
fun baytiCardOf(
    home: Home,
    line: String,
    next: String,
    name: String?,
    place: String?,
    counts: String?,
): BaytiCard =
    BaytiCard(
        fraction = null,
        pctLabel = null,
        line = line,
        next = next,
        name = name,
        place = place,
        counts = counts,
    )

/**
 * Opens a tapped home tile. "More" opens the catalogue; a tile the tree doesn't carry goes to the ask flow
 * prefilled with its key; a leaf category opens its composer; a category with children drills down.
 */
fun openHomeTile(
    model: FlowModel,
    go: (String) -> Unit,
    key: String,
    tree: ProblemTree,
) {
    // Checked before the tree lookup, so "more" always opens the catalogue root, even on an empty
    // tree.
    if (key == "more") {
        model.openProblem(go, null)
        return
    }
    val category = tree.categoryForTile(key)
    if (category == null) {
        // A key the tree doesn't carry goes to the ask flow, prefilled with that key.
        model.openAsk(go, finished = true, prefill = key, addHouse = true)
    } else if (category.children.isEmpty()) {
        model.openComposerForPath(tree, category.key, go)
    } else {
        model.openProblem(go, category.id)
    }
}

/** "All" opens the whole catalogue; the tree must have categories. */
fun openAllServices(
    model: FlowModel,
    go: (String) -> Unit,
    tree: ProblemTree,
) {
    // An empty tree throws IllegalArgumentException here instead of opening an empty catalogue.
    require(tree.categories.isNotEmpty())
    model.openProblem(go, null)
}
