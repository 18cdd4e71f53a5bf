/*
 * Lays out the technician's job card as a fixed app bar, a scrolling body, and at the bottom
 * either one action button for the current step or a done line. All content comes from the
 * TechJobUiState passed in. The screen keeps no state beyond its scroll position and reports each
 * tap through a callback. Each optional action appears only when its callback is given.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HeadlineText
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.StickyActions
import om.tikram.app.design.SubtleText
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TonalButton
import om.tikram.app.design.statusBarInset
import om.tikram.app.design.TikramScreen

/**
 * The technician's job card: where and when, who opens the door, the distance shared on the way,
 * the next step, extra work, the visit photos, a diagnosis visit's outcome and the notes.
 */
@Composable
fun TechJobScreen(
    job: TechJobUiState,
    onBack: () -> Unit,
    onMaps: () -> Unit,
    onAction: () -> Unit,
    offline: Boolean = false,
    onChangeOrder: (() -> Unit)? = null,
    onTechFinish: (() -> Unit)? = null,
    onTechRepairNeeded: (() -> Unit)? = null,
    onPhotos: (() -> Unit)? = null,
    jobNotes: @Composable () -> Unit = {},
) {
    TikramScreen {
        Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
            // A blank jobRef switches to the title without a code, instead of showing an empty
            // reference.
            TikramAppBar(
                if (job.jobRef.isBlank()) stringResource(R.string.rt_job_title_nocode) else stringResource(R.string.rt_job_title, job.jobRef),
                onBack = onBack,
                subtitle = job.sub,
            )
            // weight(1f) gives the scrolling body all the height left between the app bar and the
            // bottom action. That keeps the action in view however long the body grows.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (offline) Banner(stringResource(R.string.tj_not_saved), BannerKind.Offline)
                TikramCard {
                    HeadlineText(job.addressLine)
                    // The landmark, the door opener and the time window are each left out when
                    // null.
                    job.landmark?.let { SubtleText(it) }
                    job.doorOpener?.let { BodyText(it) }
                    job.window?.let { SubtleText(it) }
                    GhostButton(stringResource(R.string.tj_map), onMaps)
                }
                // A null distanceShare shows no banner.
                when (job.distanceShare) {
                    TechDistanceShare.Sharing -> Banner(stringResource(R.string.tj_sharing))
                    TechDistanceShare.LocationOff -> Banner(stringResource(R.string.tj_location_off), BannerKind.Offline)
                    null -> Unit
                }
                if (job.waitingOnChangeOrder) Banner(stringResource(R.string.rt_co_waiting_noname))
                // Each of these four buttons depends only on whether the caller passed its
                // callback; passing null hides the button.
                onChangeOrder?.let { TonalButton(stringResource(R.string.tj_change_order), it) }
                onPhotos?.let { TonalButton(stringResource(R.string.rt_photos), it) }
                onTechFinish?.let { TonalButton(stringResource(R.string.tj_small_fix), it) }
                onTechRepairNeeded?.let { TonalButton(stringResource(R.string.tj_repair_needed), it) }
                jobNotes()
            }
            // Every step except Done gets the sticky action. Its label follows the step, but every
            // tap goes to the same onAction.
            if (job.step != TechJobStep.Done) {
                StickyActions {
                    // While busy, the button is disabled and shows its loading state.
                    PrimaryButton(
                        stringResource(
                            when (job.step) {
                                TechJobStep.OnMyWay -> R.string.tj_on_my_way
                                // Arrived has two labels: start work when startWork is set, and
                                // arrived otherwise. Every other step that is not Done falls
                                // through to work done.
                                TechJobStep.Arrived -> if (job.startWork) R.string.tj_start else R.string.tj_arrived
                                else -> R.string.tj_work_done
                            },
                        ),
                        onAction,
                        enabled = !job.busy,
                        loading = job.busy,
                        fullWidth = true,
                    )
                }
            } else {
                SubtleText(stringResource(R.string.tj_done), Modifier.padding(16.dp))
            }
        }
    }
}
