/*
 * Shows a professional's view of an awarded job: it loads the job card and the pro's own profile,
 * then draws the job screen with extra cards chosen by the job-done phase, followed by the notes
 * panel. The card reloads when the job id or the contexts list changes. The profile reloads
 * whenever the card state or the active context changes, so a new fetch follows each card load.
 * Nothing is drawn until the card is ready, and every button forwards to FlowModel.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.flow.first
import om.tikram.app.R
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.BodyText
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.GhostButton
import om.tikram.app.design.SubtleText
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TonalButton
import om.tikram.app.feature.job.JobNotesPanel

@Composable
internal fun ProAwardedRoute(model: FlowModel, jobId: String) {
    val context = LocalContext.current
    val session by model.session.collectAsState()
    val activeContext by model.activeContext.collectAsState()
    val contexts by model.contexts.collectAsState()
    // The producer restarts when jobId or contexts change and takes only the first value the flow
    // emits. A thrown error becomes Remote.Failed carrying its message, or "workflow_unavailable"
    // when the message is null.
    val card by produceState<Remote<AwardedJobCardRead>>(Remote.Loading<AwardedJobCardRead>(), jobId, contexts) {
        value = try {
            Remote.Ready(model.remote.getAwardedJobCard(jobId).first())
        } catch (cause: Throwable) {
            Remote.Failed(cause.message ?: "workflow_unavailable")
        }
    }
    // Because card is a key, the profile is fetched again on every card state change, including
    // the step from Loading to Ready.
    val proMe by produceState<Remote<ProMe>>(Remote.Loading<ProMe>(), card, activeContext) {
        value = try {
            Remote.Ready(model.remote.getProMe().first())
        } catch (cause: Throwable) {
            Remote.Failed(cause.message ?: "workflow_unavailable")
        }
    }
    // This resets to false when jobId changes and is set to true only through the callback that
    // openMaps receives.
    var ownMap by remember(jobId) { mutableStateOf(false) }
    // While the card is Loading or Failed the route returns early and draws nothing, so a failed
    // load shows no error here.
    val readCard = (card as? Remote.Ready)?.value ?: return
    val jobCard = readCard.jobCard
    val customer = readCard.customerName
    ProAwardedJobScreen(
        card = readCard,
        proMe = proMe,
        session = session,
        ownMap = ownMap,
        onOpenMap = { openMaps(context, jobCard, model) { ownMap = true } },
    ) {
        // Phases are compared as plain strings, and since jobDonePhase holds one value, at most
        // one of the three phase cards appears.
        if (jobCard.jobDonePhase == "checking") {
            TikramCard {
                BodyText(stringResource(R.string.jd_needs_confirmation))
                SubtleText(stringResource(R.string.jd_return_blocked))
            }
        }
        if (jobCard.jobDonePhase == "return_requested") {
            // Saved across recreation and keyed on jobId, so the choice is kept for this job and
            // starts again at 4 for another. Since 4 is one of the chip values, a chip is always
            // selected.
            var hours by rememberSaveable(jobId) { mutableIntStateOf(4) }
            TikramCard {
                BodyText(stringResource(if (jobCard.payoutFrozen) R.string.jd_pro_return_request else R.string.jd_return_requested_direct))
                jobCard.proReplyDueAt?.let {
                    BodyText(stringResource(R.string.jd_reply_due, muscatDayTime(it, model.language)))
                }
                ChipRow {
                    listOf(4, 24, 36).forEach { value ->
                        Chip(
                            stringResource(R.string.jd_hours, value),
                            style = if (hours == value) ChipStyle.Selected else ChipStyle.Plain,
                            onClick = { hours = value },
                            enabled = true,
                        )
                    }
                }
                TonalButton(stringResource(R.string.jd_pro_propose), {
                    model.proposeReturnVisit(jobCard.jobId, hours)
                })
                GhostButton(stringResource(R.string.jd_pro_decline), {
                    model.declineReturnVisit(jobCard.jobId)
                })
            }
        }
        if (jobCard.jobDonePhase == "return_accepted") {
            TikramCard {
                BodyText(stringResource(R.string.jd_pro_accepted))
                jobCard.returnStartAt?.let {
                    BodyText(stringResource(R.string.jd_return_time, muscatDayTime(it, model.language), ""))
                }
                TonalButton(stringResource(R.string.jd_pro_finish), {
                    model.finishReturnVisit(jobCard.jobId)
                })
            }
        }
        // Each note callback ignores its arguments: add, edit, delete and toggle pass only jobId,
        // and open passes the whole jobCard.
        JobNotesPanel(
            jobId,
            customer,
            { model.addNote(jobId) },
            { model.editNote(jobId) },
            { _, _ -> model.deleteNote(jobId) },
            { model.toggleNote(jobId) },
            { _, _ -> model.openNote(jobCard) })
    }
}
