/*
 * Renders a stateless editor for a merchant's weekly opening hours, dated closures and an
 * emergency 24/7 switch. Every edit builds a new MerchantHours copy and hands it to onChange. The
 * caller must pass that value back in as hours for the edit to appear. RangeEditor and
 * ClosureEditor each edit one entry and report either a changed copy or a removal.
 * MerchantHoursScreen maps those reports back into the lists by position, using withDay to pick a
 * weekday's ranges. While saving is true every input is disabled, and the save button also waits
 * for loading to finish and for any load error to clear.
 */
package om.tikram.app.feature.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.MerchantClosure
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.MerchantHoursDay
import om.tikram.app.data.model.MerchantHoursRange
import om.tikram.app.design.BackButton
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.cardTitle
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * loadError and saveError are both shown as error banners, but only loadError offers a retry and
 * blocks the save button. saveError is display only.
 */
@Composable
fun MerchantHoursScreen(
    hours: MerchantHours,
    loading: Boolean,
    saving: Boolean,
    loadError: String?,
    saveError: String?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onChange: (MerchantHours) -> Unit,
    onSave: () -> Unit,
) {
    val colors = LocalTikramColors.current
    // Indexed directly by day.weekday, so weekday values must run 0 for Sunday through 6 for
    // Saturday; any other value throws when its card is drawn.
    val weekdayLabels = listOf(
        R.string.bh_sunday,
        R.string.bh_monday,
        R.string.bh_tuesday,
        R.string.bh_wednesday,
        R.string.bh_thursday,
        R.string.bh_friday,
        R.string.bh_saturday,
    )
    TikramScreen {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth()
                    .padding(start = 16.dp, top = statusBarInset(), end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BackButton(onBack)
                TikramText(
                    text = stringResource(R.string.bh_opening_hours),
                    style = TikramType.titleLarge,
                    color = colors.ink,
                    modifier = Modifier.weight(1f),
                )
            }
            // weight(1f) gives the scrolling area all the height the header and save button leave,
            // which keeps the save button pinned at the bottom instead of scrolling away.
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                TikramText(
                    stringResource(R.string.bh_timezone),
                    style = TikramType.bodyMedium,
                    color = colors.ink2,
                )
                Spacer(Modifier.height(12.dp))
                // The confirmation banner stays up as long as the loaded hours are not marked
                // confirmed. Editing here never changes that flag.
                if (!hours.confirmed) {
                    Banner(stringResource(R.string.bh_confirm_banner))
                }
                // The retry button inside this banner calls onRetry. The banner goes away once the
                // caller clears loadError.
                loadError?.let {
                    Spacer(Modifier.height(8.dp))
                    Banner(it, kind = BannerKind.Error) {
                        GhostButton(stringResource(R.string.bh_retry), onRetry)
                    }
                }
                saveError?.let {
                    Spacer(Modifier.height(8.dp))
                    Banner(it, kind = BannerKind.Error)
                }
                Spacer(Modifier.height(16.dp))
                SectionTitle(stringResource(R.string.bh_weekly_title))
                Spacer(Modifier.height(8.dp))
                // Sorting only orders the cards on screen. Edits find their day through withDay by
                // weekday value, so the order of hours.weekly itself never changes.
                hours.weekly.sortedBy { it.weekday }.forEach { day ->
                    TikramCard(Modifier.padding(bottom = 10.dp)) {
                        TikramText(
                            stringResource(weekdayLabels[day.weekday]),
                            style = TikramType.cardTitle,
                            color = colors.ink,
                        )
                        // A day with no ranges counts as closed. Its card still shows the add
                        // button, so the day can be reopened.
                        if (day.ranges.isEmpty()) {
                            TikramText(
                                stringResource(R.string.bh_closed),
                                style = TikramType.bodyMedium,
                                color = colors.ink2,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                        // Each range is addressed by its index in the unsorted day list. For
                        // ranges [A, B, C], an edit at index 1 yields [A, B', C] and a remove at
                        // index 1 yields [A, C].
                        day.ranges.forEachIndexed { index, range ->
                            RangeEditor(
                                range = range,
                                onChange = { updated ->
                                    onChange(hours.withDay(day.weekday) { ranges ->
                                        ranges.mapIndexed { position, current ->
                                            if (position == index) {
                                                // Only the edited slot gets the new value; every
                                                // other range in the day is passed through
                                                // unchanged.
                                                updated
                                            } else {
                                                current
                                            }
                                        }
                                    })
                                },
                                onRemove = {
                                    onChange(hours.withDay(day.weekday) { ranges ->
                                        ranges.filterIndexed { position, _ -> position != index }
                                    })
                                },
                                enabled = !saving,
                            )
                        }
                        // At most 8 ranges per day. Once a day reaches 8, the add button is not
                        // drawn until one is removed.
                        if (day.ranges.size < 8) {
                            GhostButton(
                                stringResource(R.string.bh_add_range),
                                onClick = {
                                    onChange(hours.withDay(day.weekday) {
                                        // New ranges always start with these fixed times and are
                                        // appended after any existing ones. Nothing checks them
                                        // for overlaps with the other ranges.
                                        it + MerchantHoursRange("09:00", "17:00")
                                    })
                                },
                                enabled = !saving,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                SectionTitle(stringResource(R.string.bh_closures_title))
                TikramText(
                    stringResource(R.string.bh_closures_help),
                    style = TikramType.bodyMedium,
                    color = colors.ink2,
                )
                Spacer(Modifier.height(8.dp))
                // Closures are edited and removed by list position in the same way as ranges. A
                // removal shifts every later closure down by one index.
                hours.closures.forEachIndexed { index, closure ->
                    TikramCard(Modifier.padding(bottom = 10.dp)) {
                        ClosureEditor(
                            closure = closure,
                            onChange = { updated ->
                                onChange(hours.copy(closures = hours.closures.mapIndexed { current, value ->
                                    if (current == index) updated else value
                                }))
                            },
                            onRemove = {
                                onChange(hours.copy(closures = hours.closures.filterIndexed { current, _ -> current != index }))
                            },
                            enabled = !saving,
                        )
                    }
                }
                // The add button disappears at 100 closures. The entries already in the list stay
                // editable.
                if (hours.closures.size < 100) {
                    // A new closure starts with empty from and to dates, left for the user to fill
                    // in. Nothing on this screen checks them before saving.
                    GhostButton(
                        stringResource(R.string.bh_add_closure),
                        onClick = {
                            onChange(hours.copy(closures = hours.closures + MerchantClosure(from = "", to = "")))
                        },
                        enabled = !saving,
                    )
                }
                Spacer(Modifier.height(18.dp))
                TikramCard {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            TikramText(
                                stringResource(R.string.bh_emergency_title),
                                style = TikramType.cardTitle,
                                color = colors.ink,
                            )
                            TikramText(
                                stringResource(R.string.bh_emergency_help),
                                style = TikramType.bodyMedium,
                                color = colors.ink2,
                            )
                        }
                        // Toggling only sets emergency247 in the copy. The weekly ranges and
                        // closures are left exactly as they were.
                        Switch(
                            checked = hours.emergency247,
                            onCheckedChange = { onChange(hours.copy(emergency247 = it)) },
                            enabled = !saving,
                        )
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            // Saving needs three things: loading done, no save already running, and no load error.
            // While saving, the button shows the saving label and its loading state, which blocks
            // a double submit.
            PrimaryButton(
                stringResource(if (saving) R.string.bh_saving else R.string.bh_save),
                onSave,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                enabled = !loading && !saving && loadError == null,
                loading = saving,
            )
        }
    }
}

/**
 * The open and close fields report raw text straight into a copy of the range. Any format checking
 * of the times happens outside this editor.
 */
@Composable
private fun RangeEditor(
    range: MerchantHoursRange,
    onChange: (MerchantHoursRange) -> Unit,
    onRemove: () -> Unit,
    enabled: Boolean,
) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The placeholder only hints at a 24-hour HH:mm format. Typed text is stored as
            // entered, with no parsing.
            Field(
                label = stringResource(R.string.bh_open),
                value = range.open,
                onChange = { onChange(range.copy(open = it)) },
                placeholder = "08:00",
                keyboardType = KeyboardType.Ascii,
                singleLine = true,
                enabled = enabled,
                modifier = Modifier.weight(1f),
            )
            Field(
                label = stringResource(R.string.bh_close),
                value = range.close,
                onChange = { onChange(range.copy(close = it)) },
                placeholder = "20:00",
                keyboardType = KeyboardType.Ascii,
                singleLine = true,
                enabled = enabled,
                modifier = Modifier.weight(1f),
            )
        }
        // The remove button only calls onRemove. The caller decides which range goes, by the index
        // it captured.
        GhostButton(stringResource(R.string.bh_remove_range), onRemove, enabled = enabled)
    }
}

/**
 * Same shape as RangeEditor, but for a dated closure. Each field change reports a copy of the
 * closure with only that field replaced.
 */
@Composable
private fun ClosureEditor(
    closure: MerchantClosure,
    onChange: (MerchantClosure) -> Unit,
    onRemove: () -> Unit,
    enabled: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // From and to are free text with a year-month-day placeholder. Nothing here enforces
            // that from comes before to.
            Field(
                label = stringResource(R.string.bh_from),
                value = closure.from,
                onChange = { onChange(closure.copy(from = it)) },
                placeholder = "2026-12-31",
                keyboardType = KeyboardType.Ascii,
                singleLine = true,
                enabled = enabled,
                modifier = Modifier.weight(1f),
            )
            Field(
                label = stringResource(R.string.bh_to),
                value = closure.to,
                onChange = { onChange(closure.copy(to = it)) },
                placeholder = "2026-12-31",
                keyboardType = KeyboardType.Ascii,
                singleLine = true,
                enabled = enabled,
                modifier = Modifier.weight(1f),
            )
        }
        // The note is optional and, unlike the date fields, is not limited to a single line.
        Field(
            label = stringResource(R.string.bh_note),
            value = closure.note,
            onChange = { onChange(closure.copy(note = it)) },
            placeholder = stringResource(R.string.bh_note_optional),
            enabled = enabled,
        )
        // As with ranges, the caller's onRemove drops this closure by the list index it captured.
        GhostButton(stringResource(R.string.bh_remove_closure), onRemove, enabled = enabled)
    }
}

// Returns a copy with the ranges of the given weekday replaced by the transform's result.
private fun MerchantHours.withDay(
    weekday: Int,
    transform: (List<MerchantHoursRange>) -> List<MerchantHoursRange>,
): MerchantHours =
    copy(weekly = weekly.map { day ->
        if (day.weekday == weekday) day.copy(ranges = transform(day.ranges)) else day
    })
