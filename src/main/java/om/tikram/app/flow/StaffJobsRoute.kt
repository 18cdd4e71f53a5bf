/*
 * Shows a household staff member's jobs. StaffJobsRoute reads the session and the active user
 * context, turns them into one scope, and loads active jobs, past jobs and the household under it.
 * Past jobs that are also active are dropped. Both lists become StaffJobCard values through
 * staffCard and go to StaffJobsScreen along with a saved tab index. The small private helpers
 * either read State values or forward nav.go to FlowModel.openAskFromHome.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.R
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobRef
import om.tikram.app.data.model.Tracking
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.SessionState
import om.tikram.app.feature.roles.StaffJobCard
import om.tikram.app.feature.roles.StaffJobsScreen
import om.tikram.app.feature.roles.StaffJobsUiState
import om.tikram.app.navigation.RoleNav

// --- Staff -------------------------------------------------------------------

private fun sessionOf(session: State<SessionState>): SessionState = session.value
private fun activeOf(active: State<UserContext?>): UserContext? = active.value
private fun jobsOf(jobs: State<Remote<List<Job>>>): Remote<List<Job>> = jobs.value
private fun householdOf(household: State<Remote<Household?>>): Remote<Household?> = household.value
private fun trackingOf(tracking: State<Remote<Tracking?>>): Remote<Tracking?> = tracking.value

private fun askFromHomeDefault(model: FlowModel, nav: RoleNav) {
    model.openAskFromHome(nav.go, true)
}

private fun askFromHomeForced(model: FlowModel, nav: RoleNav) {
    model.openAskFromHome(nav.go, true, true)
}

private fun askFromHomeDefaultRetry(model: FlowModel, nav: RoleNav) {
    model.openAskFromHome(nav.go, true)
}

// Builds the staff list card; the subtitle shows the job code line only when codeLine is set.
@Composable
private fun staffCard(model: FlowModel, j: Job, codeLine: Boolean): StaffJobCard {
    val techName = j.technician?.displayName
    val ref = JobRef.read(j.jobRef)?.let { stringResource(R.string.jobs_ref, it) }
    // With codeLine set, the parts are the reference, technician, window label and code; otherwise
    // they are the reference, Muscat day and technician. A blank label becomes null, and
    // listOfNotNull drops it along with any other null part. So a job with reference R1,
    // technician Ali, a blank window and no code gets the formatted reference · Ali, with no empty
    // separators.
    val sub = if (codeLine) listOfNotNull(
        ref, techName, windowLabel(j.window).takeIf { it.isNotBlank() },
        j.code?.let { stringResource(R.string.rn_jobs_code, it) }
    ).joinToString(" · ")
    else listOfNotNull(ref, muscatDay(j.window?.startAt, model.language).takeIf { it.isNotBlank() }, techName).joinToString(" · ")
    // The title falls back from title to reference to an empty string. techFirst is null when no
    // non-blank first name comes from the technician's name.
    return StaffJobCard(
        jobId = j.id,
        category = model.category.orEmpty(),
        title = j.title ?: j.reference ?: "",
        sub = sub,
        stage = visitStageOf(j.pearl, j.status),
        techFirst = firstName(techName).takeIf { it.isNotBlank() },
    )
}

/** The household staff's jobs: the household's visits still open, and its past ones. */
@Composable
fun StaffJobsRoute(model: FlowModel, nav: RoleNav) {
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val ctx by model.backend.contexts.active.collectAsStateWithLifecycle()
    // Both job loads and the household load take this scope, so all three follow the same session
    // and active context.
    val scope = activeListScope(session, ctx)
    val jobs by rememberScopedRemote(scope, "active") { model.backend.home.activeJobs() }
    val past by rememberScopedRemote(scope, "past") { model.backend.home.pastJobs() }
    val household by rememberScopedLoad(scope, model.reloadTick) { model.backend.home.household() }
    // The tab index starts at 0 and is kept through rememberSaveable, so it survives activity
    // recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Until active jobs load, today is an empty list rather than null.
    val today = jobs.valueOrNull.orEmpty()
    // A job in both lists shows once, under today, as the customer's jobs list does.
    val done = past.valueOrNull.orEmpty().filter { p -> today.none { it.id == p.id } }
    // loading tracks only the active jobs. Past jobs and the household may still be missing once
    // it turns false, which shows an empty past list and the fallback owner text. onOpen does not
    // use which card was tapped.
    StaffJobsScreen(
        state = StaffJobsUiState(
            tab = tab,
            today = today.map { staffCard(model, it, codeLine = true) },
            past = done.map { staffCard(model, it, codeLine = false) },
            owner = household.valueOrNull?.let(::ownerOf) ?: stringResource(R.string.rn_jobs_owner_fallback),
            tabs = staffTabs(),
            loading = jobs.valueOrNull == null,
        ),
        onSegment = { tab = it },
        // The staff home shows the visit, as My Home's staff rows open it.
        onOpen = { nav.root("rn-home-staff") },
        onBack = nav.back,
        onAsk = { askFromHomeDefault(model, nav) },
        onTab = { onStaffTab(model, nav, it, "rn-jobs-staff") },
    )
}
