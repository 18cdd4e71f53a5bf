/*
 * Lets the owner pick the wilayats the business works in, using the shared coverage editor. The
 * wilayat catalogue loads once in the background and becomes checkbox options filtered by the
 * search text. Each checkbox adds its zone to the draft's zones or removes it, and the editor's
 * save button stores the result.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.Field
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.feature.places.filterPlaceWilayats
import om.tikram.app.feature.places.placeWilayatLabel

/**
 * Owner-only "Where you work": the wilayats the business takes jobs in, chosen from the wilayat
 * catalogue and saved as the coverage's zones.
 */
@Composable
fun BusinessWhereRoute(model: FlowModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var catalog by remember { mutableStateOf<OmanWilayatCatalog?>(null) }
    // Stays null until the cached catalogue finishes loading, and the options are rebuilt from
    // whatever it holds.
    LaunchedEffect(ctx.applicationContext) {
        catalog = OmanLocationCatalogCache.load(ctx.applicationContext).wilayats
    }
    val options = remember(catalog) { coverageWilayatOptions(catalog) }
    // Chooses Arabic or non-Arabic labels for catalogue wilayats.
    val arabic = model.language == "ar"
    var search by remember { mutableStateOf("") }
    BusinessCoverageEditor(
        model,
        onBack,
        stringResource(R.string.bs_where_you_work),
        stringResource(R.string.bs_where_save),
    ) { draft, onDraft, editable ->
        Field(stringResource(R.string.bs_where_search), search, { search = it })
        // Saved zones the catalogue does not list stay on the page, so they can still be removed.
        val listed = options.map(::coverageZoneOf).toSet()
        // Labels come from the zone itself, since the catalogue has no entry to take them from.
        val unlisted = draft.zones.filterNot(listed::contains).map { it to coverageWilayatOf(it) }
        // Unlisted zones are always shown, ahead of the catalogue, and the search filters only the
        // catalogue entries.
        val shown = unlisted + filterPlaceWilayats(options, search).map { coverageZoneOf(it) to placeWilayatLabel(it, arabic) }
        shown.forEach { (zone, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checked when the draft holds the zone, and disabled while a save runs.
                Checkbox(
                    zone in draft.zones,
                    { on -> onDraft(draft.copy(zones = if (on) draft.zones + zone else draft.zones - zone)) },
                    enabled = editable,
                )
                TikramText(label, TikramType.bodyLarge, Modifier.weight(1f))
            }
        }
    }
}
