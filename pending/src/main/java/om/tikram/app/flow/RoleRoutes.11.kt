package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobRef
import om.tikram.app.data.model.Tracking
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.SessionState
import om.tikram.app.feature.roles.StaffJobCard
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
    // Same call as askFromHomeDefault with one extra true argument.
    model.openAskFromHome(nav.go, true, true)
}

private fun askFromHomeDefaultRetry(model: FlowModel, nav: RoleNav) {
    model.openAskFromHome(nav.go, true)
}

// Builds the staff list card; the subtitle shows the job code line only when codeLine is set.
@Composable
private fun staffCard(model: FlowModel, j: Job, codeLine: Boolean): StaffJobCard {
    val techName = j.technician?.displayName
    // When JobRef.read returns null the ref is left out of the subtitle instead of formatting a
    // null.
    val ref = JobRef.read(j.jobRef)?.let { stringResource(R.string.jobs_ref, it) }
    // Null parts and blank window or day labels are dropped before joining with " · ", so a job
    // with none of them gets an empty subtitle rather than stray separators.
    val sub = if (codeLine) listOfNotNull(
        ref, techName, windowLabel(j.window).takeIf { it.isNotBlank() },
        j.code?.let { stringResource(R.string.rn_jobs_code, it) }
    ).joinToString(" · ")
    else listOfNotNull(ref, muscatDay(j.window?.startAt, model.language).takeIf { it.isNotBlank() }, techName).joinToString(" · ")
    // The title falls back to reference, then to an empty string, so it is never null.
    return StaffJobCard(
        id = j.id,
        category = model.category,
        title = j.title ?: j.reference ?: "",
        sub = sub,
        stage = visitStageOf(j.pearl, j.status),
        staffName = firstName(techName).takeIf { it.isNotBlank() },
    )
}
