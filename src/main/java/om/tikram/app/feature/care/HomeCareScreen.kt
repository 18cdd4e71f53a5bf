/*
 * Draws the home care screen from a CareSnapshot and the caller's callbacks: repeat offers still
 * waiting for an answer first, then yes/no question cards, then one card per task to show. Nearly
 * every tap goes straight to a callback; only rescheduling keeps local state, a year and month
 * held here until the picker sheet is saved or cancelled. The four top-level functions map a
 * CareTask to its string resources. The month picker asks a CarePickerClock built from currentDate
 * for its starting month, label, backward limit and final date string. The who-handles sheet is
 * opened and closed only by the caller, through askingWho.
 */
package om.tikram.app.feature.care

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.Sheet
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.localTikramColors
import om.tikram.app.design.statusBarInset

/**
 * The when has no else branch, so it must name every CareTask; adding a constant stops this from
 * compiling until a branch is added here and in the two functions below.
 */
fun careTitleRes(task: CareTask) = when (task) {
    CareTask.AC -> R.string.hc_ac_title
    CareTask.SMOKE -> R.string.hc_smoke_title
    CareTask.EXTINGUISHER -> R.string.hc_ext_title
    CareTask.GAS_HOSE -> R.string.hc_gas_title
    CareTask.TANK -> R.string.hc_tank_title
    CareTask.POOL -> R.string.hc_pool_title
    CareTask.HEATER -> R.string.hc_heater_title
}

fun careWhyRes(task: CareTask) = when (task) {
    CareTask.AC -> R.string.hc_ac_why
    CareTask.SMOKE -> R.string.hc_smoke_why
    CareTask.EXTINGUISHER -> R.string.hc_ext_why
    CareTask.GAS_HOSE -> R.string.hc_gas_why
    CareTask.TANK -> R.string.hc_tank_why
    CareTask.POOL -> R.string.hc_pool_why
    CareTask.HEATER -> R.string.hc_heater_why
}

fun careOpeningRes(task: CareTask) = when (task) {
    CareTask.AC -> R.string.hc_ac_open
    CareTask.SMOKE -> R.string.hc_smoke_open
    CareTask.EXTINGUISHER -> R.string.hc_ext_open
    CareTask.GAS_HOSE -> R.string.hc_gas_open
    CareTask.TANK -> R.string.hc_tank_open
    CareTask.POOL -> R.string.hc_pool_open
    CareTask.HEATER -> R.string.hc_heater_open
}

/**
 * Only SMOKE, EXTINGUISHER and GAS_HOSE have their own question; any other task falls back to
 * hc_home_h, the same string used as the heading of the question section.
 */
fun careQuestionRes(task: CareTask) = when (task) {
    CareTask.SMOKE -> R.string.hc_q_smoke
    CareTask.EXTINGUISHER -> R.string.hc_q_ext
    CareTask.GAS_HOSE -> R.string.hc_q_gas
    else -> R.string.hc_home_h
}

/** Home care screen: repeat proposals, open questions and the care task cards,
 *  with a month picker sheet and a sheet asking who handles a repeat. */
@Composable
fun HomeCareScreen(
    snapshot: CareSnapshot,
    today: String,
    onBack: () -> Unit,
    onAnswer: (CareTask, Boolean) -> Unit,
    onOptIn: (CareTask) -> Unit,
    onTurnOff: (CareTask) -> Unit,
    onDate: (CareTask, String) -> Unit,
    onBook: (CareTask) -> Unit,
    onSnooze: (CareTask) -> Unit,
    onDone: (CareTask) -> Unit,
    /** Date source for the picker; defaults to [today]. */
    currentDate: () -> String = remember(today) { { today } },
    proposals: List<RepeatOffer> = emptyList(),
    onAcceptProposal: (String) -> Unit = {},
    askingWho: CareTask? = null,
    onWho: (String) -> Unit = {},
    onWhoCancel: () -> Unit = {},
    /** Optional note shown under the subtitle; null or blank hides it. */
    directNote: String? = null,
) {
    // Colour palette read once per composition and used by every text and scrim below.
    val c = localTikramColors.current
    // Non-null means the month picker sheet is open for that task. This state is local, unlike
    // askingWho, which the caller owns.
    var editing by remember { mutableStateOf<CareTask?>(null) }
    // Built anew on each composition around the currentDate lambda. With the default lambda it
    // always returns today, so a caller passes its own to give the picker a live date.
    val pickerClock = CarePickerClock(currentDate)
    // Starting values only, since remember has no key and a later change to today does not reset
    // them. The Move button overwrites both before it opens the sheet, so the sheet never shows
    // these values unseeded.
    var pickYear by remember { mutableIntStateOf(MuscatClock.year(today)) }
    var pickMonth by remember { mutableIntStateOf(MuscatClock.month(today)) }
    TikramScreen {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the scrolling column all the height the outer column has left. Its
            // top padding is the status bar inset, so the app bar starts below the system bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = statusBarInset(), end = 16.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                TikramAppBar(title = stringResource(R.string.hc_title), onBack = onBack)
                BodyText(text = stringResource(R.string.hc_sub), bold = true)
                // A null or blank note adds no row. Past this check the compiler treats directNote
                // as a non-null String.
                if (!directNote.isNullOrBlank()) {
                    BodyText(text = directNote, bold = true)
                }
                // Repeat offers still waiting for an answer.
                for (offer in proposals.filter { it.kind == "proposal" && it.status == "offered" }) {
                    // A missing dueOn is passed as an empty string into the rpt_proposal text.
                    // Accepting reports only the offer's id, so the caller must find the offer
                    // again by that id.
                    TikramCard(padding = 16.dp, innerPadding = 14.dp) {
                        TikramText(
                            stringResource(R.string.rpt_proposal, offer.dueOn.orEmpty()),
                            type = TikramType.titleMedium,
                            color = c.ink,
                        )
                        // Unlike directNote, any non-null note is shown, even a blank one.
                        offer.note?.let {
                            BodyText(text = it, modifier = Modifier.padding(top = 4.dp), bold = true)
                        }
                        TonalButton(
                            text = stringResource(R.string.rpt_accept),
                            onClick = { onAcceptProposal(offer.id) },
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
                // Unanswered question cards, one per question.
                val questions = snapshot.questions()
                // The heading is drawn only when at least one question is open, so an empty list
                // leaves no trace.
                if (questions.isNotEmpty()) {
                    TikramText(stringResource(R.string.hc_home_h), type = TikramType.titleLarge, color = c.ink)
                    for (task in questions) {
                        TikramCard(padding = 16.dp, innerPadding = 14.dp) {
                            TikramText(stringResource(careQuestionRes(task)), type = TikramType.titleMedium, color = c.ink)
                            Row(
                                modifier = Modifier.padding(top = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Both buttons take weight(1f) and split the row evenly. Yes
                                // reports true and No reports false for the same task.
                                TonalButton(stringResource(R.string.hc_yes), { onAnswer(task, true) }, Modifier.weight(1f))
                                GhostButton(stringResource(R.string.hc_no), { onAnswer(task, false) }, Modifier.weight(1f), compact = true)
                            }
                        }
                    }
                }
                // Care task cards.
                val rows = snapshot.tasksToShow()
                // With nothing to show, hc_follow stands alone. The same string also appears as
                // small text inside every task card below.
                if (rows.isEmpty()) BodyText(text = stringResource(R.string.hc_follow), bold = true)
                for (task in rows) {
                    // Supplies the lastDoneOn, optedIn and dueOn fields that decide what this card
                    // shows.
                    val r = snapshot.row(task)
                    TikramCard(padding = 16.dp, innerPadding = 14.dp) {
                        TikramText(stringResource(careTitleRes(task)), type = TikramType.titleLarge, color = c.ink)
                        BodyText(text = stringResource(careWhyRes(task)), modifier = Modifier.padding(top = 4.dp), bold = true)
                        TikramText(stringResource(R.string.hc_follow), type = TikramType.bodySmall, color = c.ink2, modifier = Modifier.padding(top = 4.dp))
                        // The last-done line is drawn only when a date is known.
                        r.lastDoneOn?.let { lastDoneOn ->
                            TikramText(stringResource(R.string.hc_last, lastDoneOn), type = TikramType.bodyMedium, color = c.ink2, modifier = Modifier.padding(top = 4.dp))
                        }
                        // A task the user has not opted into shows only the turn-on button. The
                        // due date and every action button appear only after opting in.
                        if (!r.optedIn) {
                            TonalButton(
                                text = stringResource(R.string.hc_turn_on),
                                onClick = { onOptIn(task) },
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        } else {
                            // A null dueOn shows hc_no_date. Otherwise the date string goes into
                            // hc_due as given, with no formatting here.
                            val due = r.dueOn
                            TikramText(
                                text = if (due == null) stringResource(R.string.hc_no_date) else stringResource(R.string.hc_due, due),
                                type = TikramType.bodyMedium,
                                color = c.ink,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                GhostButton(stringResource(R.string.hc_move), {
                                    // Seeds the picker from this task's due date, which may be
                                    // null. The year and month are written before editing is set,
                                    // so the sheet opens on the seeded month and not on one left
                                    // from a task edited earlier.
                                    val seed = pickerClock.seed(due)
                                    pickYear = seed.year
                                    pickMonth = seed.month
                                    editing = task
                                })
                                GhostButton(stringResource(R.string.hc_turn_off), { onTurnOff(task) })
                            }
                            TonalButton(stringResource(R.string.hc_book), { onBook(task) }, Modifier.padding(top = 4.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                GhostButton(stringResource(R.string.hc_snooze), { onSnooze(task) })
                                GhostButton(stringResource(R.string.hc_done), { onDone(task) })
                            }
                        }
                    }
                }
            }
        }
        // Month picker sheet for the task being rescheduled; tapping outside closes it.
        editing?.let { task ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(c.scrim)
                    .clickable { editing = null }
                    .padding(top = statusBarInset()),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Sheet(
                    modifier = Modifier
                        .clickable(enabled = false) {}
                        .navigationBarsPadding(),
                ) {
                    TikramText(stringResource(R.string.hc_pick_date), type = TikramType.titleLarge, color = c.ink)
                    TikramText(stringResource(careTitleRes(task)), type = TikramType.bodyMedium, color = c.ink2)
                    // Formats the picker's current year and month for display. The string passed
                    // to onDate comes from result, not from this label.
                    TikramText(
                        pickerClock.date(pickYear, pickMonth),
                        type = TikramType.titleMedium,
                        modifier = Modifier.padding(top = 8.dp),
                        color = c.ink,
                    )
                    // Computed once per composition and used only to enable or disable the button.
                    // The click itself asks previous again and moves only on a non-null answer.
                    val canBack = pickerClock.previous(pickYear, pickMonth) != null
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        GhostButton(stringResource(R.string.hc_month_prev), {
                            pickerClock.previous(pickYear, pickMonth)?.let {
                                pickYear = it.year
                                pickMonth = it.month
                            }
                        }, enabled = canBack)
                        GhostButton(stringResource(R.string.hc_month_next), {
                            // A top-level function moves forward, not the clock, and nothing here
                            // bounds forward moves.
                            val n = carePickerNextMonth(pickYear, pickMonth)
                            pickYear = n.year
                            pickMonth = n.month
                        })
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel and Save differ only in the flag passed to result. Each one
                        // reports a non-null result through onDate and closes the sheet either
                        // way.
                        GhostButton(
                            text = stringResource(R.string.hc_cancel),
                            modifier = Modifier.weight(1f),
                            compact = true,
                            onClick = {
                                pickerClock.result(false, pickYear, pickMonth)?.let { onDate(task, it) }
                                editing = null
                            },
                        )
                        // Save asks result for the final date string with true. A null result
                        // closes the sheet without calling onDate.
                        PrimaryButton(
                            text = stringResource(R.string.hc_save),
                            modifier = Modifier.weight(1f),
                            onClick = {
                                pickerClock.result(true, pickYear, pickMonth)?.let { onDate(task, it) }
                                editing = null
                            },
                        )
                    }
                }
            }
        }
        // Sheet asking who handles the repeat.
        if (askingWho != null) {
            // Tapping the scrim calls onWhoCancel but changes no state here. The sheet stays until
            // the caller sets askingWho back to null.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(c.scrim)
                    .clickable { onWhoCancel() }
                    .padding(top = statusBarInset()),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Sheet(
                    modifier = Modifier
                        .clickable(enabled = false) {}
                        .navigationBarsPadding(),
                ) {
                    TikramText(stringResource(R.string.rpt_who), type = TikramType.titleLarge, color = c.ink)
                    // Each choice sends a fixed code to onWho: "same_pro", "another_pro" or
                    // "ourselves". Whoever handles onWho must match these exact strings.
                    TonalButton(stringResource(R.string.rpt_same), { onWho("same_pro") }, Modifier.padding(top = 8.dp))
                    GhostButton(stringResource(R.string.rpt_other), { onWho("another_pro") })
                    GhostButton(stringResource(R.string.rpt_ours), { onWho("ourselves") })
                    // The cancel button shares onWhoCancel with the scrim tap, so both ways of
                    // dismissing the sheet look the same to the caller.
                    GhostButton(stringResource(R.string.hc_cancel), onWhoCancel)
                }
            }
        }
    }
}
