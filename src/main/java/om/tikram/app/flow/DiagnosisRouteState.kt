/*
 * Connects caller-owned Compose state holders (editing flag, summary draft, damage note, job style
 * override, job lock flag) to FlowModel's home-history and job-style actions through thin private
 * helpers. Each action passes the job's spec id and the home-history id, and reads the current
 * state at call time. The file also builds the place call-to-action text from the model's final
 * job location.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.feature.places.savedPlaceDisplayName

private fun diagnosisRouteGetEditing(editing: MutableState<Boolean>) = editing.value

private fun diagnosisRouteSetEditing(editing: MutableState<Boolean>, value: Boolean) { editing.value = value }

private fun diagnosisRouteGetDraft(draft: MutableState<String>) = draft.value

private fun diagnosisRouteSetDraft(draft: MutableState<String>, value: String) { draft.value = value }

private fun diagnosisRouteGetDamage(damage: MutableState<String>) = damage.value

private fun diagnosisRouteSetDamage(damage: MutableState<String>, value: String) { damage.value = value }

/**
 * A blank damage note is sent as null, so whitespace-only input counts as no note; continueEarly
 * below follows the same rule.
 */
private fun diagnosisRouteOptIn(model: FlowModel, spec: om.tikram.app.data.model.JobSpec, hhId: String, damage: MutableState<String>) = model.optInHomeHistory(spec.id, hhId, diagnosisRouteGetDamage(damage).takeIf { it.isNotBlank() })

private fun diagnosisRouteDecline(model: FlowModel, spec: om.tikram.app.data.model.JobSpec, hhId: String) = model.declineHomeHistory(spec.id, hhId)

private fun diagnosisRouteContinueEarly(model: FlowModel, spec: om.tikram.app.data.model.JobSpec, hhId: String, damage: MutableState<String>) = model.continueHomeHistoryEarly(spec.id, hhId, diagnosisRouteGetDamage(damage).takeIf { it.isNotBlank() })

/**
 * The draft is sent when the user is editing or when there is no stored summary; otherwise the
 * stored summary is sent. Example: editing false and summary "Leak" sends "Leak", while editing
 * false and summary "" sends the draft.
 */
private fun diagnosisRouteApprove(historyView: om.tikram.app.data.model.HistoryView, model: FlowModel, spec: om.tikram.app.data.model.JobSpec, hhId: String, editing: MutableState<Boolean>, draft: MutableState<String>) = model.approveHomeHistory(spec.id, hhId, summary = if (diagnosisRouteGetEditing(editing) || historyView.summary.isNullOrBlank()) diagnosisRouteGetDraft(draft) else historyView.summary!!)

private fun diagnosisRouteToggleEdit(historyView: om.tikram.app.data.model.HistoryView, draft: MutableState<String>, editing: MutableState<Boolean>) {
    // The draft is seeded from the stored summary only while it is blank, so text already typed
    // survives toggling edit mode off and on again.
    if (diagnosisRouteGetDraft(draft).isBlank()) diagnosisRouteSetDraft(draft, historyView.summary.orEmpty())
    diagnosisRouteSetEditing(editing, !diagnosisRouteGetEditing(editing))
}

private fun diagnosisRouteSkip(model: FlowModel, spec: om.tikram.app.data.model.JobSpec, hhId: String) = model.skipHomeHistory(spec.id, hhId)

/**
 * Both revisit helpers call the same model method and differ only in the boolean: true here, false
 * below.
 */
private fun diagnosisRouteChooseRevisit(model: FlowModel, spec: om.tikram.app.data.model.JobSpec, hhId: String) = model.chooseHomeHistoryRevisit(spec.id, hhId, true)

private fun diagnosisRouteChooseNoRevisit(model: FlowModel, spec: om.tikram.app.data.model.JobSpec, hhId: String) = model.chooseHomeHistoryRevisit(spec.id, hhId, false)

private fun diagnosisRouteGetJobOverride(jobOverride: MutableState<StylePreferences?>) = jobOverride.value

private fun diagnosisRouteSetJobOverride(jobOverride: MutableState<StylePreferences?>, preferences: StylePreferences?) { jobOverride.value = preferences }

private fun diagnosisRouteGetJobLocked(jobLocked: MutableState<Boolean>) = jobLocked.value

private fun diagnosisRouteSetJobLocked(jobLocked: MutableState<Boolean>, value: Boolean) { jobLocked.value = value }

/**
 * The callback stores the saved preferences as the job override when they are non-null. Otherwise
 * it sets the lock flag only if locked is true, and if neither holds no state changes. Nothing in
 * this file clears the lock flag again.
 */
private fun diagnosisRouteSaveStyle(model: FlowModel, spec: om.tikram.app.data.model.JobSpec, jobOverride: MutableState<StylePreferences?>, jobLocked: MutableState<Boolean>, next: StylePreferences) = model.saveJobStyle(spec.id, next) { saved, locked -> if (saved != null) diagnosisRouteSetJobOverride(jobOverride, saved) else if (locked) diagnosisRouteSetJobLocked(jobLocked, true) }

@Composable
private fun diagnosisRouteLocationSectionA(model: FlowModel, spec: om.tikram.app.data.model.JobSpec, go: (om.tikram.app.navigation.Route) -> Unit, top: om.tikram.app.data.model.Hypothesis?) = FinalJobLocationSection(model, spec, go, category = top?.trade ?: top?.group)

@Composable
private fun diagnosisRouteLocationSectionB(model: FlowModel, spec: om.tikram.app.data.model.JobSpec, go: (om.tikram.app.navigation.Route) -> Unit, top: om.tikram.app.data.model.Hypothesis?) = FinalJobLocationSection(model, spec, go, category = top?.trade ?: top?.group)

// Call-to-action text for the committed job place, or null when the place is incomplete.
@Composable
internal fun diagnosisPlaceCta(model: FlowModel, spec: JobSpec, category: String?): String? {
    val place = model.finalJobLocation
    // The place must be committed and must belong to this spec, so a location chosen for another
    // job is never shown.
    if (!place.committed || place.specId != spec.id) return null
    // The selected home must appear in the homes list; a dangling id yields no text.
    val home = place.homes.firstOrNull { it.id == place.selectedHomeId } ?: return null
    val homeLabel = savedPlaceDisplayName(home, stringResource(R.string.rn_switch_home)) ?: return null
    // A selected room that is missing or has a blank label returns null from the whole function,
    // not only from the let block. The scope-based fallback applies only when no room is selected
    // at all.
    val roomTarget = place.selectedRoomId?.let { selectedRoomId ->
        place.rooms.firstOrNull { it.id == selectedRoomId }?.label?.takeIf { it.isNotBlank() } ?: return null
    } ?: stringResource(
        if (jobLocationScope(spec, category) == LocationScope.Outdoor) {
            R.string.fl_not_sure
        } else {
            R.string.fl_whole_home
        },
    )
    // The home label and the room or fallback text fill the two arguments of the call-to-action
    // format string.
    return stringResource(R.string.akx_cta_place, homeLabel, roomTarget)
}
