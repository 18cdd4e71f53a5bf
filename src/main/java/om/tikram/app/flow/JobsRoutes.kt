/*
 * Builds the jobs screen from three streams for the current session and context: active jobs, past
 * jobs and open request threads. Each item becomes a card model, and the cards go to JobsScreen
 * along with a set of callbacks. The plain helpers above JobsRoute classify jobs and threads
 * (category, open state, deletability, price text), so the composable mostly maps data. Deleting a
 * job or removing a request takes two steps: one callback records the id in a DeclineConfirmation,
 * and the confirm callback acts only while that id still matches and nothing else is in flight. On
 * success the row is hidden locally, in lists that reset when the active context key changes.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.R
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.SessionState
import om.tikram.app.design.formatOmr
import om.tikram.app.events.EventMapper
import om.tikram.app.feature.ask.ProblemTree
import om.tikram.app.feature.home.homeBellShown
import om.tikram.app.feature.job.JobCardUi
import om.tikram.app.feature.job.JobsLoad
import om.tikram.app.feature.job.JobsScreen
import om.tikram.app.feature.job.JobsUiState
import om.tikram.app.feature.job.OpenRequestUi
import om.tikram.app.feature.job.PastJobUi
import om.tikram.app.feature.job.jobsCardSummary
import om.tikram.app.notify.LinkOpener

/**
 * Open states in which a thread without a job still counts as an open request; openRequestThreads
 * drops threads in any other state.
 */
private val OPEN_REQUEST_STATES = setOf("safety_hold", "describing", "questions", "ready_to_send")

/**
 * Statuses where deleting a job means cancelling it; jobDeletable also needs a "cancel" entry in
 * the job's actions.
 */
private val JOB_DELETE_CANCELS = setOf("awaiting_approval", "inviting", "booked", "assigned")

/**
 * Labels indexed by pearl step, from requested to done; requestLine clamps the pearl index into
 * 0..6 before the lookup.
 */
private val PEARL_LABELS = listOf(
    R.string.jobs_pearl_requested,
    R.string.jobs_pearl_offers,
    R.string.jobs_pearl_confirmed,
    R.string.jobs_pearl_on_way,
    R.string.jobs_pearl_door,
    R.string.jobs_pearl_progress,
    R.string.jobs_pearl_done,
)

// Uses the job's own category, else guesses one from keywords in the title.
fun jobCategory(job: Job): String {
    // A blank category falls through to keyword guessing, just like a null one.
    job.category?.takeIf { it.isNotBlank() }?.let { return it }
    // Lowercasing with Locale.ROOT keeps the matching independent of the device locale.
    val t = (job.title ?: "").lowercase(Locale.ROOT)
    return when {
        // The first branch whose keywords match wins, so order matters. For example, "AC pipe
        // leak" becomes "ac pipe leak", which lacks " ac" but starts with "ac ", so it yields "ac"
        // rather than "plumb".
        listOf(" ac", "a/c", "air con", "condens", "\u0645\u0643\u064a\u0641", "\u0645\u0643\u064a\u0651\u0641", "\u062a\u0643\u064a\u064a\u0641")
            .any { t.contains(it) } || t.startsWith("ac ") -> "ac"
        listOf("tank", "heater", "\u062e\u0632\u0627\u0646", "\u062e\u0632\u0651\u0627\u0646", "\u0633\u062e\u0627\u0646", "\u0633\u062e\u0651\u0627\u0646")
            .any { t.contains(it) } -> "water"
        listOf("pipe", "leak", "drain", "tap", "plumb", "\u062a\u0633\u0631\u0628", "\u062a\u0633\u0631\u0651\u0628", "\u0633\u0628\u0627\u0643", "\u062d\u0646\u0641\u064a\u0629")
            .any { t.contains(it) } -> "plumb"
        listOf("electric", "socket", "breaker", "light", "\u0643\u0647\u0631\u0628", "\u0641\u064a\u0634", "\u0642\u0627\u0637\u0639")
            .any { t.contains(it) } -> "elec"
        listOf("clean", "\u062a\u0646\u0638\u064a\u0641").any { t.contains(it) } -> "clean"
        listOf("pest", "insect", "\u062d\u0634\u0631").any { t.contains(it) } -> "pest"
        listOf("washer", "fridge", "applian", "\u063a\u0633\u0627\u0644", "\u062b\u0644\u0627\u062c", "\u0623\u062c\u0647\u0632\u0629")
            .any { t.contains(it) } -> "appl"
        else -> "handy"
    }
}

/**
 * Keeps the first occurrence of each id and drops later repeats; no status filtering happens here.
 */
fun openRequests(active: List<Job>): List<Job> = active.distinctBy { it.id }

/**
 * Threads already linked to a job (non-null jobRef) are excluded, and so are states outside
 * OPEN_REQUEST_STATES; repeated ids keep their first thread.
 */
fun openRequestThreads(threads: List<ChatThread>): List<ChatThread> =
    threads.filter { it.kind == "request" && it.jobRef == null && it.openState in OPEN_REQUEST_STATES }.distinctBy { it.id }

/**
 * Stricter than openRequestDeletable because it also needs describeOpen == true; the confirm
 * callback in JobsRoute uses it to pick removeOpenRequest over deleteOpenRequest.
 */
fun openRequestRemovable(thread: ChatThread): Boolean =
    thread.kind == "request" && thread.jobRef == null && thread.openState != null && thread.describeOpen == true

/**
 * Unlike openRequestThreads, any non-null open state qualifies here.
 */
fun openRequestDeletable(thread: ChatThread): Boolean =
    thread.kind == "request" && thread.jobRef == null && thread.openState != null

fun jobDeletable(job: Job): Boolean {
    // A job without a jobRef is never deletable from the list.
    if (job.jobRef.isNullOrBlank()) return false
    // Cancelled is always deletable, and expired only when no invite round is attached. Other
    // statuses must be in JOB_DELETE_CANCELS and offer "cancel": "booked" with actions ["cancel"]
    // gives true, "booked" without it gives false, and "completed" gives false.
    return when (val status = job.status) {
        "cancelled" -> true
        "expired" -> job.inviteRoundId == null
        else -> status in JOB_DELETE_CANCELS && job.actions.contains("cancel")
    }
}

/**
 * Flag handed to each card's delete confirmation; "awaiting_approval" counts only once an invite
 * round id exists.
 */
fun jobDeleteTellsPros(job: Job): Boolean = when (job.status) {
    "booked", "assigned", "inviting" -> true
    "awaiting_approval" -> job.inviteRoundId != null
    else -> false
}

/**
 * Null or unrecognised open states fall to the questions label. A safety hold uses the gas wording
 * only when the pinned event's class is "gas".
 */
fun openRequestStatus(thread: ChatThread): Int = when (thread.openState) {
    "describing" -> R.string.jobs_open_describing
    "safety_hold" -> if (thread.pinnedSafetyEvent?.safetyClass == "gas") R.string.jobs_open_wait_gas else R.string.jobs_open_wait_safety
    "ready_to_send" -> R.string.jobs_open_ready
    else -> R.string.jobs_open_questions
}

/**
 * Looks up the whole path first, then its last segment, so "plumbing/leak" tries "plumbing/leak"
 * and then "leak". Null means the caller shows the untitled string.
 */
fun openRequestTitle(tree: ProblemTree, thread: ChatThread, language: String): String? {
    val path = thread.problemPath?.takeIf { it.isNotBlank() } ?: return null
    val node = tree.node(path) ?: tree.node(path.substringAfterLast('/')) ?: return null
    return tree.label(node.key, language)
}

/**
 * Uses the same lookup as openRequestTitle. A missing path, an unknown node, a null tile or an
 * "other" tile all collapse to "handy", the same fallback as jobCategory.
 */
fun openRequestCategory(tree: ProblemTree, thread: ChatThread): String {
    val path = thread.problemPath?.takeIf { it.isNotBlank() } ?: return "handy"
    val node = tree.node(path) ?: tree.node(path.substringAfterLast('/')) ?: return "handy"
    return tree.homeCategoryOf(node.key).tile?.takeIf { it != "other" } ?: "handy"
}

/**
 * An id not in the list does nothing.
 */
fun openRequest(model: FlowModel, requests: List<Job>, id: String, go: (String) -> Unit) {
    requests.firstOrNull { it.id == id }?.let { model.openJob(it, go) }
}

/**
 * A null round or null offers list gives 0. Offers whose status (null read as empty) is in
 * EventMapper.DEAD_OFFERS are not counted.
 */
fun liveOfferCount(round: InviteRound?): Int = round?.offers?.count { it.status.orEmpty() !in EventMapper.DEAD_OFFERS } ?: 0

/**
 * The agreed amount shows only when prices are visible and agreedBaisa returns one. Otherwise an
 * inviting job shows the waiting text and any other job shows a dash.
 */
fun jobCardPrice(job: Job, waiting: String, showPrices: Boolean): String = agreedBaisa(job)?.takeIf { showPrices }?.formatOmr() ?: if (job.status == "inviting") waiting else "—"

/**
 * Keeps the first two space-separated words, so "A B C" becomes "A B"; a null or blank result
 * gives null.
 */
private fun companyShort(name: String?): String? = name?.split(' ')?.take(2)?.joinToString(" ")?.takeIf { it.isNotBlank() }

@Composable
private fun liveLine(job: Job): String? {
    // Prefers the technician's first name, then the short merchant name; when neither exists it is
    // an empty string.
    val who = firstName(job.technician?.displayName).ifBlank { companyShort(job.merchantName).orEmpty() }
    // Only booked and assigned return null for a missing name; the other statuses still build a
    // line, so requestLine checks naming on its own.
    return when (job.status) {
        "en_route" -> stringResource(R.string.jobs_live_on_way, who)
        "arrived" -> stringResource(R.string.jobs_live_door, who)
        "diagnosing", "in_progress", "parts_pending" -> stringResource(R.string.jobs_live_working, who)
        "work_done" -> stringResource(R.string.jobs_live_done)
        "change_order_pending" -> stringResource(R.string.jobs_live_approval, who)
        "booked", "assigned" -> who.takeIf { it.isNotBlank() }?.let { stringResource(R.string.jobs_live_booked, it, windowLabel(job.window)) }
        "inviting" -> stringResource(R.string.jobs_live_offers)
        else -> null
    }
}

// Status line under an active job card: approvals and holds first, then the
// offers phase, then the live step when someone is named, else the pearl label.
@Composable
fun requestLine(model: FlowModel, job: Job): String {
    // The checks run in priority order: an approval waiting on the user, then awaiting_approval,
    // then a frozen hold, then the offers phase.
    if (showRequestApproval(job.actions)) return stringResource(R.string.appr_waiting_you)
    if (job.status == "awaiting_approval") return stringResource(R.string.jobs_waiting_approval)
    if (jobOnHold(job.frozenReason)) return stringResource(R.string.job_on_hold)
    if (job.status == "inviting") {
        val roundId = job.inviteRoundId
        // With no round id the flow is a constant Loading, so round stays null and resolvedCount
        // has only job.offerCount to go on.
        val remote = rememberRemote(roundId) {
            if (roundId == null) flowOf(Remote.Loading)
            else model.backend.matching.inviteRound(roundId)
        }.value
        val round = remote.valueOrNull
        val remaining = rememberRoundRemaining(round)
        // Merges the stored count with the live count at the current minute; the last argument
        // tells whether a round has loaded.
        val present = OfferStep.resolvedCount(job.offerCount, round?.let { OfferStep.liveCount(it, rememberMinuteNow()) }, round != null)
        // A positive count wins. Otherwise a closed round shows the offers pearl label, and
        // anything else shows the generic offers text.
        return when {
            present != null && present > 0 ->
                pluralStringResource(R.plurals.jobs_live_offers_in, present, present)
            round != null && isRoundClosed(round.status, remaining) -> stringResource(R.string.jobs_pearl_offers)
            else -> stringResource(R.string.jobs_live_offers)
        }
    }
    val named = firstName(job.technician?.displayName).isNotBlank() || companyShort(job.merchantName) != null
    val line = liveLine(job)
    // work_done passes even with no name, but other live lines need someone named; failing that,
    // the pearl label is used.
    if (line != null && (named || job.status == "work_done")) return line
    // coerceIn maps an out-of-range index to the nearest end: -1 shows requested and 9 shows done.
    return stringResource(PEARL_LABELS[JobStates.pearlIndex(job.pearl, job.status).coerceIn(PEARL_LABELS.indices)])
}

// Offer count, caption line and "see offers" flag for a card in the offers phase.
@Composable
private fun offersFor(model: FlowModel, job: Job): Triple<Int?, String?, Boolean> {
    val roundId = job.inviteRoundId
    // Keyed with an extra "offer-step" tag besides the round id, unlike the subscription in
    // requestLine.
    val remote = rememberRemote(roundId, "offer-step") {
        if (roundId == null) flowOf(Remote.Loading)
        else model.backend.matching.inviteRound(roundId)
    }.value
    val round = remote.valueOrNull
    val remaining = rememberRoundRemaining(round)
    val minutes = OfferStep.minutesLeft(remaining)
    val now = rememberMinuteNow()
    val count = OfferStep.resolvedCount(job.offerCount, round?.let { OfferStep.liveCount(it, now) }, round != null)
    // A round counts as closed only once it has loaded; lineKind then picks the minutes caption,
    // the all-in caption or none.
    val line = when (OfferStep.lineKind(minutes, count, round != null && isRoundClosed(round.status, remaining))) {
        // Null minutes are shown as 0.
        OfferLine.MinutesLeft -> stringResource(R.string.jobs_offers_left, minutes ?: 0)
        OfferLine.AllIn -> stringResource(R.string.jobs_offers_in_pick)
        null -> null
    }
    // The count may be null, and the see-offers flag is derived from that same count.
    return Triple(count, line, OfferStep.showSeeOffers(count))
}

/**
 * The second value is true only for the warranty note; PastJobUi receives it as superseded.
 */
@Composable
private fun pastNote(job: Job, language: String): Pair<String?, Boolean> = when (job.status) {
    "cancelled" -> stringResource(R.string.jobs_cancelled) to false
    "expired" -> stringResource(R.string.jobs_expired) to false
    "no_show_customer" -> stringResource(R.string.jobs_no_show) to false
    "awaiting_approval" -> stringResource(R.string.jobs_waiting_approval) to false
    else -> if (!job.warrantyUntil.isNullOrBlank()) {
        stringResource(R.string.jobs_guarantee, muscatDay(job.warrantyUntil, language)) to true
    } else {
        null to false
    }
}

@Composable
fun JobsRoute(model: FlowModel, go: (String) -> Unit, root: (String) -> Unit) {
    val activeContext by model.backend.contexts.active.collectAsStateWithLifecycle()
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    // All three list subscriptions are keyed on this scope of user id, auth generation and context
    // key.
    val scope = JobsListScope(session.userId, session.authGeneration, activeContext?.key)
    val activeRemote by rememberScopedRemote(scope, "active") { model.backend.home.activeJobs() }
    val openRemote by rememberScopedRemote(scope, "open-requests") { model.backend.ask.openRequestThreads() }
    val context = LocalContext.current
    // Reads and parses taxonomy.json once; remember has no keys, so it is not re-read on later
    // recompositions.
    val problemTree = remember {
        val json = context.assets.open("taxonomy.json").bufferedReader().use { it.readText() }
        ProblemTree.parse(json)
    }
    val pastRemote by rememberScopedRemote(scope, "past") { model.backend.home.pastJobs() }
    val showPrices = model.currentHouseholdAccess().showPrices
    val approvalDecline = remember { DeclineConfirmation() }
    // Clears a pending confirmation when this route leaves composition, so no stale prompt
    // remains.
    DisposableEffect(approvalDecline) { onDispose { approvalDecline.clear() } }
    val removeRequest = remember { DeclineConfirmation() }
    DisposableEffect(removeRequest) { onDispose { removeRequest.clear() } }
    // Keyed on the context key, so switching context starts with nothing hidden and nothing in
    // flight.
    val removedRequestIds = remember(activeContext?.key) { mutableStateListOf<String>() }
    var removingRequestId by remember(activeContext?.key) { mutableStateOf<String?>(null) }
    val deleteConfirmation = remember { DeclineConfirmation() }
    DisposableEffect(deleteConfirmation) { onDispose { deleteConfirmation.clear() } }
    val deletedJobIds = remember(activeContext?.key) { mutableStateListOf<String>() }
    var deletingJobId by remember(activeContext?.key) { mutableStateOf<String?>(null) }
    // The tab index survives configuration changes; 0 is the first tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // When set, this id chooses the followed job for the live line and starts JobFollower.
    val reopenId = model.jobId
    // Jobs deleted and requests removed here stay hidden while the active context is unchanged.
    val activeRows = openRequests(activeRemote.valueOrNull ?: emptyList()).filter { it.id !in deletedJobIds }
    val (refreshing, refresh) = rememberRequestRefresh()
    // Past rows also drop ids present among active rows, so each job appears once in jobRows:
    // active [a, b] plus past [b, c] gives [a, b, c].
    val pastRows = (pastRemote.valueOrNull ?: emptyList())
        .filter { row -> row.id !in deletedJobIds && activeRows.none { it.id == row.id } }
    val jobRows = activeRows + pastRows
    val language = model.language
    val requestRows = openRequestThreads(openRemote.valueOrNull ?: emptyList()).filter { it.id !in removedRequestIds }
    val untitled = stringResource(R.string.jobs_open_untitled)
    val offers = stringResource(R.string.jobs_live_offers)
    // Ready whenever a value exists, even after a failed refresh. A failure with no value becomes
    // Offline or Error depending on isOffline.
    val load = when {
        activeRemote.valueOrNull != null -> JobsLoad.Ready
        activeRemote is Remote.Failed<*> -> if (isOffline((activeRemote as Remote.Failed<*>).error)) JobsLoad.Offline else JobsLoad.Error
        else -> JobsLoad.Loading
    }

    // The last-activity line is added only when the formatted time is non-blank.
    val openRequestCards = requestRows.map {
        OpenRequestUi(
            it.id,
            openRequestTitle(problemTree, it, language) ?: untitled,
            stringResource(openRequestStatus(it)),
            muscatDayTime(it.lastMessageAt, language).takeIf { text -> text.isNotBlank() }?.let { text -> stringResource(R.string.jobs_open_last, text) },
            openRequestCategory(problemTree, it),
            it.openState == "safety_hold",
            openRequestDeletable(it),
            removeRequest.jobId == it.id,
            removingRequestId == it.id,
        )
    }

    val activeCards = activeRows.map { job ->
        val openApprovals = showRequestApproval(job.actions)
        // People line: technician name, short merchant name and window label, skipping nulls and a
        // blank window, joined with a middle dot.
        val people = listOfNotNull(
            job.technician?.displayName,
            companyShort(job.merchantName),
            windowLabel(job.window).takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        val title = job.title ?: job.reference ?: ""
        val pearl = JobStates.pearlIndex(job.pearl, job.status)
        // key(job.id) ties the remembered subscriptions inside requestLine and offersFor to this
        // job, so reordered rows keep their own round streams.
        val (subtitle, offerInfo) = key(job.id) {
            // When people are named and no approval is open, the subtitle shows the people and the
            // status line moves to the later card field; otherwise the subtitle is the status
            // line.
            val line = if (!openApprovals && people.isNotBlank()) people else requestLine(model, job)
            // Offers are fetched only while the pearl is at the offers step.
            val found = if (OfferStep.isCurrent(pearl)) offersFor(model, job) else null
            line to found
        }
        JobCardUi(
            job.id,
            title,
            subtitle,
            jobCategory(job),
            jobsCardDoorCode(job.status, job.code),
            pearl,
            jobCardPrice(job, offers, showPrices),
            job.status == "en_route",
            jobsCardSummary(title, job.brief),
            offerInfo?.first,
            offerInfo?.second,
            if (!openApprovals && people.isNotBlank()) requestLine(model, job) else subtitle,
            offerInfo?.third == true,
            job.jobRef,
            openApprovals,
            approvalBaisa(job, showPrices)?.formatOmr(),
            model.roles.approvalJobId == job.id,
            approvalDecline.jobId == job.id,
            !openApprovals && jobDeletable(job),
            jobDeleteTellsPros(job),
            deleteConfirmation.jobId == job.id,
            deletingJobId == job.id,
        )
    }

    val pastCards = pastRows.map { job ->
        val (base, superseded) = pastNote(job, language)
        val title = job.title ?: job.reference ?: ""
        PastJobUi(
            job.id,
            title,
            listOfNotNull(muscatDay(job.window?.startAt, language).takeIf { it.isNotBlank() }, job.technician?.displayName, companyShort(job.merchantName)).joinToString(" · "),
            jobCategory(job),
            jobCardPrice(job, offers, showPrices),
            base,
            superseded,
            jobsCardSummary(title, job.brief),
            job.jobRef,
            jobDeletable(job),
            jobDeleteTellsPros(job),
            deleteConfirmation.jobId == job.id,
            deletingJobId == job.id,
        )
    }

    // The live line follows the reopened job if it is still active, else the first active job, and
    // is null when none exists.
    val followed = activeRows.firstOrNull { it.id == reopenId } ?: activeRows.firstOrNull()
    val live = followed?.let { liveLine(it) }

    JobsScreen(
        JobsUiState(
            tab,
            activeCards,
            pastCards,
            live,
            load,
            activeRemote is Remote.Failed<*> && activeRemote.valueOrNull != null,
            model.live.unseen > 0,
            openRequestCards,
        ),
        { tab = it },
        { id -> jobRows.firstOrNull { it.id == id }?.let { model.openJob(it, go) } },
        { id -> jobRows.firstOrNull { it.id == id }?.let { model.openJob(it, go, true) } },
        { openNewJobFromJobs(model, go) },
        { model.retry() },
        { model.live.latest?.let { LinkOpener.open(model, it, go, root) } },
        { model.openTab(it, go, root) },
        homeBellShown(model.live.latest != null),
        refreshing,
        refresh,
        { id -> jobRows.firstOrNull { it.id == id }?.let { model.openOffers(it, go) } },
        { id -> model.decideRequestApproval(id, true, go, approvalDecline) },
        { id -> model.askDeclineRequest(id, approvalDecline) },
        { id -> model.confirmDeclineRequest(id, approvalDecline, go) },
        { model.keepRequest(approvalDecline) },
        { id ->
            requestRows.firstOrNull { it.id == id }?.let { model.openOpenRequest(it, problemTree, go) }
        },
        { id ->
            deleteConfirmation.clear()
            // Opening a remove prompt clears any pending job delete, so only one confirmation
            // shows at a time.
            removeRequest.ask(id)
        },
        { id ->
            val row = requestRows.firstOrNull { it.id == id }
            // Proceeds only if the row is still listed, nothing is being removed, and the
            // confirmation still names this id; repeat taps during a removal are ignored.
            if (row != null && removingRequestId == null && removeRequest.jobId == id) {
                removingRequestId = id
                // Clears the in-flight id and the confirmation on either outcome, and hides the
                // row only when removal succeeded.
                val finish: (Boolean) -> Unit = { removed ->
                    removingRequestId = null
                    removeRequest.clear()
                    if (removed) removedRequestIds.add(id)
                }
                // A request whose describing is still open is removed; any other is deleted.
                if (openRequestRemovable(row)) {
                    model.removeOpenRequest(row, finish)
                } else {
                    model.deleteOpenRequest(row, finish)
                }
            }
        },
        { removeRequest.clear() },
        { id ->
            removeRequest.clear()
            // Mirrors the remove prompt: it clears any open request confirmation before asking to
            // delete the job.
            deleteConfirmation.ask(id)
        },
        { id ->
            val row = jobRows.firstOrNull { it.id == id }
            // Rechecks jobDeletable against the current row at confirm time, not only when the
            // card was built.
            if (row != null && jobDeletable(row) && deletingJobId == null && deleteConfirmation.jobId == id) {
                deletingJobId = id
                model.deleteJob(row) { deleted ->
                    deletingJobId = null
                    deleteConfirmation.clear()
                    // A failed delete leaves the row visible so the user can try again.
                    if (deleted) deletedJobIds.add(id)
                }
            }
        },
        { deleteConfirmation.clear() },
    )
    // Follows the reopened job only when the model carries a job id.
    if (reopenId != null) JobFollower(model, "rn-jobs", reopenId, go)
}

/**
 * Builds the same scope that JobsRoute builds from the session and the active context.
 */
fun activeListScope(session: SessionState, active: UserContext?): JobsListScope =
    JobsListScope(session.userId, session.authGeneration, active?.key)

fun openNewJobFromJobs(model: FlowModel, go: (String) -> Unit) {
    // Starts a new request from the Jobs screen through the home ask flow, with its flag set to
    // true.
    model.openAskFromHome(go, true)
}

// The door code is shown until the work is done.
fun jobsCardDoorCode(status: String?, code: String?): String? =
    code?.takeIf { status !in setOf("work_done", "completed", "closed") }
