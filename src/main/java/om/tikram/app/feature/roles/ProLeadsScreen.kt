/*
 * Lays out the pro's leads board from a ProLeadsUiState plus separate business-hours, checklist
 * and repeat-offer inputs, and passes every action up through its callbacks. The header, the
 * business-hours strip and the role nav bar stay fixed, while the middle column scrolls and shows
 * either LeadsStateBlock or, once the body is Ready, proLeadsColumnContent. The checklist's
 * SaveableStateHolder and its initial expansion are set here, above that branch, and handed down.
 * Some inputs are renamed on the way: onOpenLead opens sent leads, onOpenNew opens new ones, and
 * repeatCandidateJobId becomes wonJobId.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.MerchantHoursProjection
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.statusBarInset

/**
 * The pro's leads board: the header, the business-hours strip, then either the state block
 * (loading, failed, offline) or the setup checklist with the New/Sent/Won lists and the repeat
 * offers; the Leads/Money bar at the bottom.
 */
@Composable
internal fun ProLeadsScreen(
    state: ProLeadsUiState,
    onSettings: () -> Unit,
    onNotifications: () -> Unit,
    onOpenBusinessHours: () -> Unit,
    onTab: (Int) -> Unit,
    onOpenLead: (String) -> Unit,
    onOpenNew: (String) -> Unit,
    onOpenWon: (String) -> Unit,
    onRetry: () -> Unit,
    onSwitcher: () -> Unit,
    onHeaderSince: (Int) -> Unit,
    repeatOffers: List<RepeatOffer>,
    repeatNote: String?,
    repeatCandidateJobId: String?,
    onRepeatSend: (String) -> Unit,
    onRepeatDecline: (String) -> Unit,
    onRepeatSchedule: (String, String) -> Unit,
    businessHours: MerchantHours?,
    businessHoursPreview: MerchantHoursProjection?,
    businessHoursLoading: Boolean,
    businessHoursUnavailable: Boolean,
    businessHoursEditable: Boolean,
    businessSetupChecklist: BusinessSetupChecklistState?,
    businessSetupScopeKeys: List<String>?,
    onOpenBusinessHoursSetup: (() -> Unit)?,
    onOpenCapabilitiesSetup: (() -> Unit)?,
    onOpenWhereSetup: (() -> Unit)?,
    onOpenLocationSetup: (() -> Unit)?,
    onResumeCompany: (() -> Unit)?,
) {
    // Held above the checklist so its saved disclosure outlives the checklist's own composition.
    val checklistStateHolder = rememberSaveableStateHolder()
    // Tall screens open the checklist; short ones start it collapsed.
    val checklistInitialExpansion = LocalConfiguration.current.screenHeightDp >= 700
    TikramScreen {
        // The top padding keeps the header clear of the status bar, and fillMaxSize gives the
        // inner weighted column a bounded height to share.
        Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
            LeadsHeader(state.header, onMe = onSettings, onBell = onNotifications)
            // The strip is drawn in every body state, even while leads are loading or have failed;
            // its pause scope and end come from the leads state, and the hours data comes from the
            // separate parameters.
            BusinessHoursStatusStrip(
                pauseScope = state.pauseScope,
                pauseUntil = state.pauseUntil,
                onResumeCompany = onResumeCompany,
                hours = businessHours,
                projection = businessHoursPreview,
                loading = businessHoursLoading,
                unavailable = businessHoursUnavailable,
                canEdit = businessHoursEditable,
                onEdit = onOpenBusinessHours,
            )
            // weight(1f) gives this column all the height left between the strip and the nav bar,
            // so only the middle scrolls and the nav bar stays at the bottom; because
            // proLeadsColumnContent runs in this ColumnScope, its children also get the 12 dp
            // spacing.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Any body other than Ready replaces the whole list area, so the checklist, tabs
                // and repeat offers appear only once the body is Ready.
                if (state.body != LeadsBody.Ready) {
                    // Loading shows no retry; a failed or offline read offers one.
                    LeadsStateBlock(
                        kind = state.body.kind(),
                        onRetry = if (state.body == LeadsBody.Loading) null else onRetry,
                        onSwitchRole = onSwitcher,
                    )
                } else {
                    // The callbacks cross over by name here: onOpenLead is passed as the open for
                    // sent leads, and onOpenNew as the open for new leads.
                    proLeadsColumnContent(
                        businessSetupChecklist = businessSetupChecklist,
                        state = state,
                        onTab = onTab,
                        onOpenSent = onOpenLead,
                        repeatOffers = repeatOffers,
                        wonJobId = repeatCandidateJobId,
                        repeatNote = repeatNote,
                        onAcceptDirect = onRepeatSend,
                        onDeclineDirect = onRepeatDecline,
                        onProposeRepeat = onRepeatSchedule,
                        checklistStateHolder = checklistStateHolder,
                        onBusinessHoursChecklist = onOpenBusinessHoursSetup,
                        onCapabilitiesChecklist = onOpenCapabilitiesSetup,
                        checklistInitialExpansion = checklistInitialExpansion,
                        businessSetupDisclosureScopeKey = businessSetupScopeKeys,
                        onWhereChecklist = onOpenWhereSetup,
                        onLocationChecklist = onOpenLocationSetup,
                        onOpenLead = onOpenNew,
                        onOpenWon = onOpenWon,
                    )
                }
            }
            // The bar always marks entry 0 as selected; leadsTabs gets the count of new leads, and
            // a tap on any entry goes to onHeaderSince.
            RoleNavBar(leadsTabs(state.newLeads.size), selected = 0, onSelect = onHeaderSince)
        }
    }
}
