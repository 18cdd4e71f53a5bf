package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.OpsCaseContact
import om.tikram.app.data.model.OpsConcern
import om.tikram.app.data.model.OpsFrozenPayout
import om.tikram.app.data.model.OpsSafetyReport
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.roles.OpsConsoleScreen
import om.tikram.app.feature.roles.OpsConsoleUiState
import om.tikram.app.feature.roles.OpsContactUi
import om.tikram.app.feature.roles.OpsItemUi
import om.tikram.app.feature.roles.OpsScreen
import om.tikram.app.navigation.RoleNav

/**
 * The ops tabs a role may open, in display order. A role outside the table opens no console at
 * all, so its tab list is empty.
 */
fun opsTabsFor(role: String?): List<OpsTab> =
    when (role) {
        "agent" -> listOf(OpsTab.Safety, OpsTab.Concerns)
        "supervisor" -> listOf(OpsTab.Safety, OpsTab.Concerns, OpsTab.Frozen)
        "finance" -> listOf(OpsTab.Frozen)
        "admin" -> listOf(OpsTab.Safety, OpsTab.Concerns, OpsTab.Frozen)
        else -> emptyList()
    }

/**
 * The outcome of asking for a concern's contact number; the screen maps each arm to localized
 * copy.
 */
sealed interface OpsContactOutcome {
    /** The contact number came back. */
    data class Number(val phone: String) : OpsContactOutcome

    /** The answer carried no usable number. */
    data object NoNumber : OpsContactOutcome

    /** The case was closed: the backend's 409 with code `case_closed`. */
    data object Closed : OpsContactOutcome

    /** Any other failure. */
    data object Failed : OpsContactOutcome
}

/** The [OpsContactOutcome] a contact result renders as; a blank phone counts as no number. */
fun opsContactOutcome(contact: OpsCaseContact): OpsContactOutcome {
    // A whitespace-only phone is treated like a missing one.
    val number = contact.phone?.takeIf { it.isNotBlank() }
    return if (number != null) OpsContactOutcome.Number(number) else OpsContactOutcome.NoNumber
}

/**
 * A 409 with code `case_closed` means the case closed before the number was released; any other
 * failure maps to [OpsContactOutcome.Failed].
 */
fun opsContactOutcome(error: Throwable): OpsContactOutcome =
    if (error is TikramApiException && error.status == 409 && error.code == "case_closed") {
        // Only this exact status and code pair counts as closed; a 409 with another code is an
        // ordinary failure.
        OpsContactOutcome.Closed
    } else {
        OpsContactOutcome.Failed
    }

/**
 * The ops-console entry: resolves the role's tabs, owns the selected tab and the reload tick, and
 * wires the role switcher and Me requests. Roles without ops tabs get the explanatory screen
 * instead of an empty console.
 */
@Composable
fun OpsRoute(model: FlowModel, nav: RoleNav) {
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    // With no active context the role is null, which maps to no tabs and the explanatory screen.
    val role = active?.role
    val tabs = opsTabsFor(role)
    if (tabs.isEmpty()) {
        OpsScreen(
            onSwitch = { model.switcherOpen = true },
            onMe = { nav.go("rn-me") },
        )
        // Returns before any console state is remembered, so roles without tabs hold no selection
        // or contact map.
        return
    }
    // Keyed by role, so switching role resets the selection to the first tab rather than carrying
    // an index across tab lists of different lengths.
    var selected by rememberSaveable(role) { mutableIntStateOf(0) }
    // Passed to rememberLoad with the tab; onRetry bumps it to ask for the current tab again.
    var reload by remember { mutableIntStateOf(0) }
    // Clamped so a stale index can never overrun the list. For example, index 2 under "finance",
    // which has one tab, shows tab 0.
    val tab = tabs[selected.coerceIn(0, tabs.lastIndex)]
    val loaded by
        rememberLoad(
            tab,
            reload,
            load = {
                when (tab) {
                    OpsTab.Safety -> OpsList.Safety(model.backend.ops.safetyReports())
                    OpsTab.Concerns -> OpsList.Concerns(model.backend.ops.concerns())
                    OpsTab.Frozen -> OpsList.Frozen(model.backend.ops.frozenPayouts())
                }
            },
        )
    // Per-concern contact exchanges, keyed by concern id.
    val contacts = remember { mutableStateMapOf<String, OpsContactUi>() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Resolved here so the contact coroutine below can use the localized text.
    val noNumberCopy = stringResource(R.string.ops_no_number)
    val closedCopy = stringResource(R.string.ops_case_closed)
    val failedCopy = stringResource(R.string.ops_number_failed)
    val items: List<OpsItemUi> =
        when (val l = loaded.valueOrNull) {
            is OpsList.Safety -> l.items.map { safetyItem(it, model.language) }
            is OpsList.Concerns ->
                l.items.map { concern ->
                    concernItem(
                        concern = concern,
                        language = model.language,
                        contact = opsConcernContact(concern, contacts[concern.id], closedCopy),
                    )
                }
            is OpsList.Frozen -> l.items.map { frozenItem(it, model.language) }
            // While loading or after a failure there is no list, so the screen gets no rows and
            // relies on the loading and failed flags.
            null -> emptyList()
        }
    OpsConsoleScreen(
        state =
            OpsConsoleUiState(
                role = role.orEmpty(),
                tabs = tabs.map { stringResource(tabLabel(it)) },
                selected = selected.coerceIn(0, tabs.lastIndex),
                loading = loaded is Remote.Loading,
                failed = loaded is Remote.Failed,
                items = items,
            ),
        onTab = { selected = it },
        onRetry = { reload += 1 },
        onShowNumber = { caseId ->
            val current = contacts[caseId]
            if (current == null || !current.busy) {
                // Marked busy before launching, so a second tap while this request is in flight
                // falls through the guard above and sends nothing.
                contacts[caseId] = OpsContactUi(busy = true)
                scope.launch {
                    val outcome =
                        try {
                            opsContactOutcome(model.backend.ops.concernContact(caseId))
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (failure: Exception) {
                            opsContactOutcome(failure)
                        }
                    // This replaces the busy entry, so the concern can be asked again after any
                    // outcome.
                    contacts[caseId] =
                        when (outcome) {
                            is OpsContactOutcome.Number -> OpsContactUi(phone = outcome.phone)
                            OpsContactOutcome.NoNumber -> OpsContactUi(note = noNumberCopy)
                            // A closed case also shows this note through opsConcernContact once
                            // the concern itself reports closed.
                            OpsContactOutcome.Closed -> OpsContactUi(note = closedCopy)
                            OpsContactOutcome.Failed -> OpsContactUi(note = failedCopy)
                        }
                }
            }
        },
        onCall = { phone -> dialOps(context, phone, model) },
        onSwitch = { model.switcherOpen = true },
        onMe = { nav.go("rn-me") },
    )
}

private fun tabLabel(tab: OpsTab): Int =
    when (tab) {
        OpsTab.Safety -> R.string.ops_tab_safety
        OpsTab.Concerns -> R.string.ops_tab_concerns
        OpsTab.Frozen -> R.string.ops_tab_frozen
    }

/** Opens the dialler with the number; shows a notice when no dialler is available. */
private fun dialOps(context: Context, phone: String, model: FlowModel) {
    // A false return means nothing could take the dial intent, so the user gets a notice instead
    // of silence.
    if (!ExternalLaunch.start(context, ExternalLaunch.dialIntent(phone))) {
        model.notice = Notice(R.string.rt_no_dialer)
    }
}

/** Renders an ISO timestamp in Muscat time, or the raw value when unparseable. */
fun opsAt(value: String?, language: String): String =
    value?.let { parseInstant(it)?.let { instant -> muscatWeekDayTime(instant, language) } } ?: value.orEmpty()

/** Local shorthand over [opsAt] so call sites in this file stay terse. */
private fun at(value: String?, language: String): String = opsAt(value, language)

/**
 * The job's reference: the embedded [jobRef], else the [jobReference] field, else null. Blank
 * values count as missing.
 */
fun opsJob(jobRef: String?, jobReference: String?): String? =
    jobRef?.takeIf { it.isNotBlank() } ?: jobReference?.takeIf { it.isNotBlank() }

/**
 * A concern's contact state for display: a closed concern shows the closed note whatever a prior
 * exchange recorded; any other concern shows its recorded outcome, or the idle state.
 */
fun opsConcernContact(
    concern: OpsConcern,
    asked: OpsContactUi?,
    closedNote: String,
): OpsContactUi =
    if (concern.closed) OpsContactUi(note = closedNote) else asked ?: OpsContactUi()

@Composable
private fun safetyItem(report: OpsSafetyReport, language: String): OpsItemUi {
    // The timestamp always leads the row; it falls back to the raw text, or an empty string when
    // absent.
    val meta = mutableListOf(at(report.at, language))
    val title =
        if (report.kind == "wrong_person") {
            // The wrong-person row carries the job reference and status instead of severity.
            opsJob(report.jobRef, report.jobReference)
                ?.let { meta.add(stringResource(R.string.ops_job, it, report.jobStatus.orEmpty())) }
            stringResource(R.string.ops_wrong_person)
        } else {
            report.severity?.let { meta.add(stringResource(R.string.ops_severity, it)) }
            report.ackChoice?.let { meta.add(stringResource(R.string.ops_ack, it)) }
            stringResource(R.string.ops_safety_event, report.safetyClass.orEmpty())
        }
    // A wrong-person report is always high, whatever its severity; other kinds are high only for
    // emergency or urgent.
    val high = report.kind == "wrong_person" || report.severity == "emergency" || report.severity == "urgent"
    return OpsItemUi(
        // A safety report has no concern case, so its row carries no contact.
        id = report.id,
        title = title,
        lines = meta,
        urgent = high,
    )
}

@Composable
private fun concernItem(
    concern: OpsConcern,
    language: String,
    contact: OpsContactUi,
): OpsItemUi {
    val meta = mutableListOf(at(concern.at, language))
    opsJob(concern.jobRef, concern.jobReference)?.let { meta.add(stringResource(R.string.ops_job_ref, it)) }
    // Added even when there is no due time, so the label then shows an empty value.
    meta.add(stringResource(R.string.ops_doc_due, at(concern.documentDueAt, language)))
    meta.add(stringResource(R.string.ops_ai_review, concern.aiReviewStatus))
    val pills = mutableListOf<String>()
    // Pills appear in a fixed order: danger, blocked contact, then blocked category.
    if (concern.danger) {
        pills += stringResource(R.string.ops_danger)
    }
    if (concern.contactBlocked) {
        pills += stringResource(R.string.ops_blocked_contact)
    }
    if (concern.categoryBlocked) {
        pills += stringResource(R.string.ops_blocked_category)
    }
    return OpsItemUi(
        id = concern.id,
        title = stringResource(R.string.ops_concern, concern.category.orEmpty()),
        lines = meta,
        pills = pills,
        urgent = concern.danger,
        contact = contact,
    )
}

@Composable
private fun frozenItem(payout: OpsFrozenPayout, language: String): OpsItemUi {
    // Unlike the other rows there is no leading timestamp; each line appears only when its field
    // is present.
    val meta = mutableListOf<String>()
    opsJob(payout.jobRef, payout.jobReference)?.let { meta.add(stringResource(R.string.ops_job_ref, it)) }
    payout.frozenAt?.let { meta.add(stringResource(R.string.ops_frozen_at, at(it, language))) }
    payout.frozenReason?.let { meta.add(stringResource(R.string.ops_frozen_reason, it)) }
    payout.netBaisa?.let { meta.add(stringResource(R.string.ops_frozen_net, formatOmr(it))) }
    return OpsItemUi(
        id = payout.paymentIntentId,
        title = stringResource(
            R.string.ops_frozen_title,
            payout.paymentReference,
            formatOmr(payout.capturedBaisa),
        ),
        lines = meta,
    )
}
