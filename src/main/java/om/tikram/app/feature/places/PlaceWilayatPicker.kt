/*
 * Matches free-form wilayat values against a list of options and renders the picker and its search
 * dialog for places. A stored value may be a code, an English or Arabic name, or a name with the
 * wilayat prefix; it is normalized so callers can compare an edited value with its original and
 * patch only a canonical code when it changed. PlacesWilayatPicker shows Muscat wilayats as quick
 * chips, plus a button or selected chip that asks the caller to open the dialog.
 * PlaceWilayatDialog lists filtered options grouped by governorate and calls onSelect then
 * onDismiss. The caller holds the query and dialog visibility, and supplies the host that draws
 * the dialog, such as PlaceWilayatDialogWindow.
 */
package om.tikram.app.feature.places

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.SectionTitle
import om.tikram.app.feature.onboarding.wilayatOptions

/**
 * Maps a governorate id to English and Arabic display names; ids outside 1 to 11 get a generic
 * name carrying the number, so 12 gives "Governorate 12".
 */
fun placeGovernorateName(id: Int): PlaceGovernorateName = when (id) {
    1 -> PlaceGovernorateName("Muscat", "مسقط")
    2 -> PlaceGovernorateName("Dhofar", "ظفار")
    3 -> PlaceGovernorateName("Musandam", "مسندم")
    4 -> PlaceGovernorateName("Al Buraimi", "البريمي")
    5 -> PlaceGovernorateName("Al Dakhiliyah", "الداخلية")
    6 -> PlaceGovernorateName("North Al Batinah", "شمال الباطنة")
    7 -> PlaceGovernorateName("South Al Batinah", "جنوب الباطنة")
    8 -> PlaceGovernorateName("South Ash Sharqiyah", "جنوب الشرقية")
    9 -> PlaceGovernorateName("North Ash Sharqiyah", "شمال الشرقية")
    10 -> PlaceGovernorateName("Al Dhahirah", "الظاهرة")
    11 -> PlaceGovernorateName("Al Wusta", "الوسطى")
    else -> PlaceGovernorateName("Governorate $id", "المحافظة $id")
}

/**
 * Removes only an exact, case-sensitive leading prefix for the chosen language, so "Wilayat Seeb"
 * shows as "Seeb" but "wilayat Seeb" is left whole; matching below uses the looser
 * normalizePlaceWilayat instead.
 */
fun placeWilayatLabel(option: PlaceWilayatOption, arabic: Boolean): String =
    if (arabic) option.nameAr.removePrefix("ولاية ") else option.nameEn.removePrefix("Wilayat ")

/**
 * Returns the first option whose code, English name or Arabic name has the same normalized key as
 * value, so " wilayat SEEB " and "Seeb" find the same option; null or blank input resolves to null
 * without scanning.
 */
fun resolvePlaceWilayat(options: List<PlaceWilayatOption>, value: String?): PlaceWilayatOption? {
    val normalized = normalizePlaceWilayat(value) ?: return null
    return options.firstOrNull { option ->
        listOf(option.code, option.nameEn, option.nameAr).any { normalizePlaceWilayat(it) == normalized }
    }
}

/**
 * Gives the option's code for any accepted spelling, or null when the value matches no option.
 */
fun canonicalPlaceWilayatCode(options: List<PlaceWilayatOption>, value: String?): String? =
    resolvePlaceWilayat(options, value)?.code

/**
 * Two nulls count as the same and a single null does not. When both values resolve, their codes
 * are compared ignoring case, so a stored English name and its code are equal. If either fails to
 * resolve, only identical raw strings count as the same.
 */
fun samePlaceWilayat(options: List<PlaceWilayatOption>, current: String?, original: String?): Boolean {
    if (current == null || original == null) return current == original
    val currentOption = resolvePlaceWilayat(options, current)
    val originalOption = resolvePlaceWilayat(options, original)
    return if (currentOption != null && originalOption != null) {
        currentOption.code.equals(originalOption.code, ignoreCase = true)
    } else {
        current == original
    }
}

/**
 * Null means "leave the field out of the patch" when nothing changed. Otherwise it prefers the
 * canonical code, then the trimmed raw text. A changed value that is null or blank also yields
 * null.
 */
fun placeWilayatPatchValue(options: List<PlaceWilayatOption>, current: String?, original: String?): String? {
    if (samePlaceWilayat(options, current, original)) return null
    return canonicalPlaceWilayatCode(options, current) ?: current?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Builds the comparison key: trim, strip one leading prefix, trim again, lowercase. drop(8) and
 * drop(6) equal the prefix lengths including the trailing space. Blank input, or input that is
 * only a prefix, returns null, so it can never equal an option's key.
 */
private fun normalizePlaceWilayat(value: String?): String? {
    val trimmed = value?.trim() ?: return null
    if (trimmed.isEmpty()) return null
    val withoutPrefix = when {
        trimmed.startsWith("Wilayat ", ignoreCase = true) -> trimmed.drop(8)
        trimmed.startsWith("ولاية ") -> trimmed.drop(6)
        else -> trimmed
    }.trim()
    return withoutPrefix.lowercase().takeIf { it.isNotEmpty() }
}

/**
 * A blank query returns every option. Otherwise it keeps options whose label in either language
 * contains the query, whatever the current language. Both results are sorted by governorate id,
 * then English name, and the dialog depends on this order to draw one header per governorate.
 */
fun filterPlaceWilayats(options: List<PlaceWilayatOption>, query: String): List<PlaceWilayatOption> {
    val needle = query.trim().lowercase()
    return if (needle.isEmpty()) {
        options.sortedWith(compareBy(PlaceWilayatOption::governorateId, PlaceWilayatOption::nameEn))
    } else {
        options.filter { option ->
            placeWilayatLabel(option, false).lowercase().contains(needle) ||
                placeWilayatLabel(option, true).lowercase().contains(needle)
        }.sortedWith(compareBy(PlaceWilayatOption::governorateId, PlaceWilayatOption::nameEn))
    }
}

/**
 * Accepts a non-blank value that resolves to a known option. When editing, it also accepts a value
 * that samePlaceWilayat treats as unchanged from the original, so an unresolvable stored value can
 * still be saved as is. && binds tighter than ||, so the original check applies only when an
 * original is given.
 */
internal fun selectedPlaceWilayatIsValid(
    options: List<PlaceWilayatOption>,
    value: String,
    originalForUnchangedEdit: String? = null,
): Boolean = value.isNotBlank() && (
    canonicalPlaceWilayatCode(options, value) != null ||
        originalForUnchangedEdit != null && samePlaceWilayat(options, value, originalForUnchangedEdit)
    )

@Composable
fun PlaceWilayatDialogWindow(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Has the same (onDismiss, content) shape that PlaceWilayatDialog expects for its host, so it
    // can be passed there directly.
    AppLocaleDialog(onDismiss) { content() }
}

@Composable
fun PlacesWilayatPicker(
    options: List<PlaceWilayatOption>,
    selectedCode: String?,
    arabic: Boolean,
    enabled: Boolean,
    requiredError: Boolean,
    onSelect: (String) -> Unit,
    onOpenDialog: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolved once per composition; below, it decides whether a non-quick selection needs its own
    // chip.
    val selected = resolvePlaceWilayat(options, selectedCode)
    // Muscat wilayats are offered as quick chips, in onboarding order.
    val muscatOrder = wilayatOptions.filter { it.muscat }.mapIndexed { index, option -> option.code to index }.toMap()
    // Keeps only options whose code appears, with exact case, among the Muscat-flagged onboarding
    // wilayats, ordered by that onboarding index.
    val quickOptions = options
        .filter { muscatOrder.containsKey(it.code) }
        .sortedWith(compareBy { muscatOrder[it.code] })
    // Remembered so the same requester stays attached to the Column's modifier across
    // recompositions.
    val bringIntoView = remember { BringIntoViewRequester() }
    // Keyed on requiredError, so the picker scrolls into view once each time the error turns on,
    // not on every recomposition.
    LaunchedEffect(requiredError) {
        if (requiredError) bringIntoView.bringIntoView()
    }
    Column(
        modifier = modifier.bringIntoViewRequester(bringIntoView),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionTitle(
            stringResource(R.string.pl_wilayat_required),
            Modifier.testTag("place-wilayat-required-label"),
        )
        if (quickOptions.isNotEmpty()) {
            ChipRow {
                quickOptions.forEach { option ->
                    Chip(
                        text = placeWilayatLabel(option, arabic),
                        modifier = Modifier.testTag("place-wilayat-chip-${option.code}"),
                        style = if (option.code.equals(canonicalPlaceWilayatCode(options, selectedCode), ignoreCase = true)) {
                            ChipStyle.Selected
                        } else {
                            ChipStyle.Plain
                        },
                        onClick = { onSelect(option.code) },
                        singleLine = true,
                        enabled = enabled,
                    )
                }
            }
        }
        if (requiredError) {
            BodyText(
                text = stringResource(R.string.pl_wilayat_required_error),
                modifier = Modifier.testTag("place-wilayat-required-error"),
                muted = false,
            )
        }
        // A selection outside the quick chips appears as a selected chip that reopens the dialog.
        // With no selection, or a Muscat one already highlighted above, the all-Oman button is
        // shown instead.
        if (selected != null && !muscatOrder.containsKey(selected.code)) {
            Chip(
                text = placeWilayatLabel(selected, arabic),
                modifier = Modifier.testTag("place-wilayat-selected-chip"),
                style = ChipStyle.Selected,
                onClick = onOpenDialog,
                singleLine = true,
                enabled = enabled,
            )
        } else {
            TextButton(
                onClick = onOpenDialog,
                enabled = enabled,
                modifier = Modifier.testTag("place-wilayat-all-oman"),
            ) { Text(stringResource(R.string.pl_all_oman)) }
        }
    }
}

@Composable
fun PlaceWilayatDialog(
    options: List<PlaceWilayatOption>,
    selectedCode: String?,
    arabic: Boolean,
    enabled: Boolean,
    query: String,
    onQuery: (String) -> Unit,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    host: @Composable (onDismiss: () -> Unit, content: @Composable () -> Unit) -> Unit,
) {
    // Recomputed on every composition from the caller-held query; its order controls the grouping
    // below.
    val allResults = filterPlaceWilayats(options, query)
    host(onDismiss) {
        Box(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .testTag("place-wilayat-dialog-${if (arabic) "ar" else "en"}"),
                shape = MaterialTheme.shapes.extraLarge,
                tonalElevation = 6.dp,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        text = stringResource(R.string.pl_all_oman),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = onQuery,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("place-wilayat-search"),
                            label = { Text(stringResource(R.string.pl_search_all_oman)) },
                            singleLine = true,
                        )
                        if (allResults.isEmpty()) {
                            BodyText(
                                text = stringResource(R.string.pl_no_wilayat_match),
                                muted = true,
                            )
                        } else {
                            val configuration = LocalConfiguration.current
                            // Leave room for the title, search field and cancel button.
                            val listHeight = (configuration.screenHeightDp - 320).coerceIn(120, 420).dp
                            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = listHeight)) {
                                allResults.forEachIndexed { index, option ->
                                    val previous = allResults.getOrNull(index - 1)
                                    // A header goes before the first result and wherever the
                                    // governorate id changes. Because results are sorted by
                                    // governorate, each id starts a single run, so the
                                    // "governorate-" item keys do not repeat.
                                    if (previous == null || previous.governorateId != option.governorateId) {
                                        item("governorate-${option.governorateId}") {
                                            val name = placeGovernorateName(option.governorateId)
                                            SectionTitle(if (arabic) name.arabic else name.english)
                                        }
                                    }
                                    item("wilayat-${option.code}") {
                                        // Resolved per item so a selection stored as a name or a
                                        // differently cased code still marks the right row.
                                        val isSelected = option.code.equals(
                                            canonicalPlaceWilayatCode(options, selectedCode),
                                            ignoreCase = true,
                                        )
                                        Row(
                                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            // Clicking selects the code and then closes the
                                            // dialog; the query is left for the caller to reset.
                                            Chip(
                                                text = placeWilayatLabel(option, arabic),
                                                modifier = Modifier.testTag("place-wilayat-option-${option.code}"),
                                                style = if (isSelected) ChipStyle.Selected else ChipStyle.Plain,
                                                onClick = {
                                                    onSelect(option.code)
                                                    onDismiss()
                                                },
                                                singleLine = true,
                                                enabled = enabled,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Dismisses without calling onSelect, so the current selection stays as it
                    // was.
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .align(Alignment.End)
                            .testTag("place-wilayat-dialog-cancel"),
                    ) { Text(stringResource(R.string.cmn_cancel)) }
                }
            }
        }
    }
}
