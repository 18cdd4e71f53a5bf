/*
 * Builds the staff home screen and the Me screen state for the role flow. StaffHomeRoute collects
 * the session and the active context, then loads active jobs and the household for that scope,
 * reloading whenever model.reloadTick changes. Until jobs have a value it shows a status view;
 * after that it splits open jobs into visits and an approval-held job, tracks the first visit
 * while it is en route, and passes a StaffHomeUiState with callbacks to StaffHomeScreen. meState
 * maps RoleMeViewModel fields into RoleMeUiState, and detail picks the jobs-health text.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.roles.StaffHomeScreen
import om.tikram.app.feature.roles.StaffHomeUiState
import om.tikram.app.navigation.RoleNav

/** Job statuses that no longer count as open work. */
private val DONE_JOB = setOf("work_done", "completed", "closed", "cancelled", "released")

@Composable
fun StaffHomeRoute(model: FlowModel, nav: RoleNav) {
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val ctx by model.backend.contexts.active.collectAsStateWithLifecycle()
    val scope = activeListScope(session, ctx)
    val jobs by rememberScopedRemote(scope, model.reloadTick) {
        model.backend.home.activeJobs()
    }
    val household by rememberScopedLoad(scope, model.reloadTick) {
        model.backend.home.household()
    }
    val all = jobs.valueOrNull
    // While jobs has no value, the result goes to RoleStatus with an action that opens "rn-me".
    // The early return keeps everything below from running without job data.
    if (all == null) {
        RoleStatus(model, jobs) { nav.go("rn-me") }
        return
    }
    // Filtering keeps the list order. For example, statuses [completed, awaiting_approval,
    // en_route, scheduled] give visits [en_route, scheduled], held set to the awaiting_approval
    // job, and current set to the en_route job.
    val open = all.filter { it.status !in DONE_JOB }
    val visits = open.filter { it.status != "awaiting_approval" }
    val held = open.firstOrNull { it.status == "awaiting_approval" }
    val current = visits.firstOrNull()
    val enRoute = current?.status == "en_route"
    // Keyed on the current id and enRoute, so tracking restarts when either changes. Otherwise it
    // emits Loading, which leaves tracking.valueOrNull null for staffVisit.
    val tracking by rememberRemote(current?.id, enRoute) {
        if (current != null && enRoute) model.backend.jobs.tracking(current.id) else flowOf(Remote.Loading)
    }
    val owner = ownerOf(household.valueOrNull)
    // Falls back from owner to household name, then to the context display name, and finally to an
    // empty string.
    val who = owner
        ?: household.valueOrNull?.name
        ?: ctx?.displayName
        ?: ""
    // Only an owner name is wrapped in the place string. Without one, place is the plain fallback
    // name.
    val place = owner?.let { stringResource(R.string.rn_staff_place, it) } ?: who
    val employer = owner ?: stringResource(R.string.rn_jobs_owner_fallback)
    val s = StaffHomeUiState(
        name = session.verifiedCurrentName(),
        day = visits.takeIf { it.isNotEmpty() }?.let {
            // The visit count both selects the plural form and fills its first argument. day stays
            // null when there are no visits.
            pluralStringResource(R.plurals.rn_staff_visits, it.size, it.size, place)
        },
        visit = current?.let { staffVisit(model, it, tracking.valueOrNull, owner) },
        next = baytiLine(household.valueOrNull, model.language),
        tabs = staffTabs(),
        busy = model.roles.staffBusy,
        held = true,
        heldWhat = held?.title?.takeIf(String::isNotBlank) ?: held?.reference?.takeIf(String::isNotBlank),
        heldNote = held?.let { stringResource(R.string.rn_staff_approval_wait, employer) },
    )
    StaffHomeScreen(
        ui = s,
        onItsHim = { current?.let { model.staffItsHim(it.id) } },
        onBack = { nav.go("by-home") },
        onSwitcherTap = { model.switcherOpen = true },
        onTab = { onStaffTab(model, nav, it, "rn-home-staff") },
        // Reporting is offered according to the signed-in member's booking right in this household.
        onReport = if (staffCanReport(
                household.valueOrNull?.members
                    ?.firstOrNull { it.userId != null && it.userId == session.me?.id }
                    ?.canBook
            )
        ) {
            { model.notice = Notice(R.string.hh_report_held) }
        } else null,
        onVoice = { model.onVoice(nav) },
        onRoles = { model.openAllRoles(nav) },
        onProfile = { model.openProfile(nav) },
        voiceState = rememberMicUi(model),
    )
}

/** Builds the Me screen state from the view model and the jobs-health check. */
@Composable
fun RoleMeViewModel.meState(jobsHealth: RoleJobsHealth): RoleMeUiState = RoleMeUiState(
    name = name,
    phone = if (phoneVerified) phone else null,
    verifying = verifying,
    phoneMissing = phoneMissing,
    roles = roles,
    actor = actor,
    pendingInvite = pendingInvite,
    pendingSince = if (pendingWaitDays > 0) {
        // A wait of zero or fewer days shows the "sent today" text instead of a day count.
        pluralStringResource(R.plurals.rn_me_sent_days, pendingWaitDays, pendingWaitDays)
    } else stringResource(R.string.rn_me_sent_today),
    staffSince = if (staffSince.isBlank()) ""
    else stringResource(R.string.rn_me_staff_since, staffSince),
    jobsHealth = jobsHealth.detail(),
    jobsHealthGood = jobsHealth.pushOn && jobsHealth.emailVerified,
    language = language,
)

@Composable
private fun RoleJobsHealth?.detail(): String {
    // While no health check result exists, the checking text is shown.
    val health = this ?: return stringResource(R.string.notif_push_checking)
    // Order matters: the all-good case is tested first, then push without a verified email, then
    // blocked push. For example, pushOn false and pushBlocked true gives the blocked text.
    return when {
        health.pushOn && health.emailVerified -> stringResource(R.string.wl_jobs_health_all)
        health.pushOn -> stringResource(R.string.wl_jobs_health_verify_email)
        health.pushBlocked -> stringResource(R.string.wl_jobs_health_push_blocked)
        else -> stringResource(R.string.wl_jobs_health_no_push)
    }
}
