package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.feature.ask.ProblemTree
import om.tikram.app.feature.care.CareTask
import om.tikram.app.feature.care.HomeCarePlan
import om.tikram.app.feature.care.HomeCareScreen
import om.tikram.app.feature.care.MuscatClock
import om.tikram.app.feature.care.careOpeningRes
import om.tikram.app.notify.HomeCareNotify

/** The care owner for the active customer household, or `null` when signed out
 *  or when the active context is not a customer household. */
fun careOwner(backend: TikramBackend): String? {
    val session = backend.session.state.value
    if (!session.signedIn) return null
    val active = backend.contexts.active.value ?: return null
    if (active.kind != "customer") return null
    // The session user id falls back to the id from me.
    return HomeCarePlan.ownerOf(session.userId ?: session.me?.id, active.householdId)
}

/**
 * Keeps the text before the first dot, so "plumbing.leak" gives "plumbing". A path with no dot, or
 * one starting with a dot, is returned whole.
 */
internal fun careCategory(task: CareTask): String {
    val dot = task.problemPath.indexOf('.')
    return if (dot > 0) task.problemPath.substring(0, dot) else task.problemPath
}

/**
 * Offer the work as a direct repeat to the home's previous job, or book fresh
 * when no offer could be opened.
 */
internal suspend fun offerOrBook(
    model: FlowModel, tree: ProblemTree, task: CareTask, opening: String,
    historyLabel: String, go: (String) -> Unit, onOffered: (String?) -> Unit,
) {
    // Any failure other than cancellation while finding a home or opening the offer becomes null,
    // so the work falls back to a fresh booking.
    val offer = runCatching {
        // The default saved home, else the first one, else the home of the latest past job.
        val home = model.savedHomes.firstOrNull { it.isDefault } ?: model.savedHomes.firstOrNull()
        val homeId = home?.id ?: model.backend.home.pastJobsOnce().firstOrNull()?.homeId
        homeId?.let {
            val care = model.care.snapshot()
            model.backend.openDirectRepeat(
                it,
                careCategory(task),
                task.problemPath,
                care.row(task).dueOn,
            )
        }
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    // A null offer means there was no home id or the call failed.
    if (offer != null) onOffered(offer.note) else book(model, tree, task, opening, historyLabel, go)
}

private fun book(
    model: FlowModel, tree: ProblemTree, task: CareTask, opening: String,
    historyLabel: String, go: (String) -> Unit,
) {
    // When the task was never done, no history line is passed.
    val last = model.care.snapshot().row(task).lastDoneOn
    model.bookCare(tree, task.problemPath, opening,
        last?.let { historyLabel.format(it) }, go)
}

/**
 * The home-care screen. Actions handed over through the flow model (a task id
 * and an action) are carried out once the screen is shown.
 */
@Composable
fun HomeCareRoute(model: FlowModel, back: () -> Unit, go: (String) -> Unit) {
    val context = LocalContext.current

    val tree = remember {
        ProblemTree.parse(context.assets.open("taxonomy.json").bufferedReader().use { it.readText() })
    }

    // The snapshot is re-read only when the revision or the owner changes.
    val snapshot = remember(model.careRevision, model.care.ownerToken()) { model.care.snapshot() }
    val today = MuscatClock.today()
    // stringResource works only during composition, so the openings are resolved here for the
    // callbacks and effects to capture.
    val openings = CareTask.entries.associateWith { stringResource(careOpeningRes(it)) }
    val historyLabel = stringResource(R.string.hc_history)
    val scope = rememberCoroutineScope()

    // Open repeat offers to answer.
    var proposals by remember { mutableStateOf<List<RepeatOffer>>(emptyList()) }
    var askingWho by remember { mutableStateOf<CareTask?>(null) }
    var directNote by remember { mutableStateOf<String?>(null) }

    // Refresh the reminders and the open repeat offers whenever the plan changes.
    LaunchedEffect(model.careRevision) {
        if (HomeCareNotify.refresh(context, false)) model.pokeCare()
        // A failed fetch shows no offers and does not keep the previous list.
        proposals = runCatching { model.backend.repeatOffers().items }.getOrDefault(emptyList())
    }

    // The effect is keyed on both values. While either is missing, or the task id is unknown, it
    // returns before clearing, so the action stays pending.
    LaunchedEffect(model.careAction, model.careTaskFocus) {
        val action = model.careAction ?: return@LaunchedEffect
        val task = model.careTaskFocus?.let { CareTask.byId(it) } ?: return@LaunchedEffect
        // The action is cleared before the owner check, so an action raised for another owner is
        // dropped rather than retried.
        model.careAction = null
        // The owner the action was raised for is consumed here in every case.
        val linkOwner = model.careLinkOwner
        model.careLinkOwner = null
        // Only act for the current care owner.
        if (linkOwner == null || linkOwner != model.care.ownerToken()) return@LaunchedEffect
        when (action) {
            "snooze" -> { HomeCareNotify.cancelTask(context, task.id); model.reviseCare { snooze(task.id, today) } }
            // Clearing careAction above restarts this effect, so the lookup runs in the screen's
            // scope: it is not cancelled by that restart, only when the screen goes.
            "book" -> scope.launch {
                offerOrBook(model, tree, task, openings.getValue(task), historyLabel, go) { note ->
                    directNote = note
                }
            }
            "done" -> { HomeCareNotify.cancelTask(context, task.id); askingWho = task }
        }
    }

    HomeCareScreen(
        snapshot,
        today,
        back,
        { task, has -> model.reviseCare { answerHome(task.id, has) } },
        { task -> model.reviseCare { optIn(task.id) } },
        { task ->
            HomeCareNotify.cancelTask(context, task.id)
            model.reviseCare { decline(task.id) }
        },
        { task, iso -> model.reviseCare { setDate(task.id, iso) } },
        { task -> scope.launch { offerOrBook(model, tree, task, openings.getValue(task), historyLabel, go) { note -> directNote = note } } },
        { task -> HomeCareNotify.cancelTask(context, task.id); model.reviseCare { snooze(task.id, today) } },
        { task -> HomeCareNotify.cancelTask(context, task.id); askingWho = task },
        MuscatClock::today,
        proposals,
        { id ->
            scope.launch {
                // The result of accepting is ignored, and the offers are re-read either way.
                runCatching { model.backend.acceptProposal(id) }
                // Re-read the open offers after accepting.
                proposals = runCatching { model.backend.repeatOffers().items }.getOrDefault(emptyList())
            }
        },
        askingWho,
        { kind ->
            val task = askingWho ?: return@HomeCareScreen
            scope.launch {
                // "Same pro" also sends a repeat signal for the latest past job in this category.
                if (kind == "same_pro") {
                    val cat = careCategory(task)
                    // A failed lookup gives an empty list, so no signal is sent. A past job
                    // matches on the category or on the full problem path.
                    val job = runCatching { model.backend.home.pastJobsOnce() }.getOrNull().orEmpty()
                        .firstOrNull { it.category == cat || it.category == task.problemPath }
                    if (job != null) {
                        // A failed signal is ignored. The task is still marked done below.
                        runCatching { model.backend.repeatSignal(kind, job.id, job.homeId, cat, snapshot.row(task).dueOn) }
                    }
                }
                model.reviseCare { markDone(task.id, today) }
                askingWho = null
            }
        },
        { askingWho = null },
        directNote,
    )
}
