/*
 * Renders the pro lead feed as one stateless column, stacked top to bottom: identity row, an
 * optional banner, the business hours entry, the setup checklist, the verification entry, the feed
 * tabs, a body, and on phone-style layouts a bottom bar. Everything shown comes from
 * ProLeadsUiState and the extra parameters, and every user action goes out through a callback. The
 * only state this screen keeps is a saveable holder for the checklist's expand/collapse state. The
 * body is chosen by a single `when`, in order: loading, then failure, then a tab-specific empty
 * message, then the lazy list.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.MerchantHoursProjection
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.design.AdaptiveNavigationMode
import om.tikram.app.design.AdaptiveWindowInfo
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramScreen

const val LEAD_URGENT_SECONDS = 120

/**
 * The pro lead feed. A live availability pill in the identity row, a radar
 * banner with the open-lead count, filter tabs and the lead cards.
 */
@Composable
fun ProLeadsScreen(
    state: ProLeadsUiState,
    onMe: () -> Unit,
    onBell: () -> Unit,
    onLive: () -> Unit,
    onTab: (Int) -> Unit,
    onOpenLead: (String) -> Unit,
    onOpenSent: (String) -> Unit,
    onOpenWon: (String) -> Unit,
    onRetry: () -> Unit,
    onSwitchRole: () -> Unit,
    onNav: (Int) -> Unit,
    // Direct offers: active customers asking the pro for this specific job again.
    repeatOffers: List<RepeatOffer> = emptyList(),
    repeatNote: String? = null,
    wonJobId: String? = null, // a just-honoured offer → Won tab
    onAcceptDirect: (String) -> Unit = {},
    onDeclineDirect: (String) -> Unit = {},
    onProposeRepeat: (String, String) -> Unit = { _, _ -> },
    businessHours: MerchantHours? = null,
    businessHoursProjection: MerchantHoursProjection? = null,
    businessHoursLoading: Boolean = false,
    businessHoursUnavailable: Boolean = false,
    canEditBusinessHours: Boolean = false,
    businessSetupChecklist: BusinessSetupChecklistState? = null,
    businessSetupInitiallyExpanded: Boolean? = null,
    businessSetupDisclosureScopeKey: List<String>? = null,
    onBusinessHoursChecklist: (() -> Unit)? = null,
    onCapabilitiesChecklist: (() -> Unit)? = null,
    onWhereChecklist: (() -> Unit)? = null,
    onLocationChecklist: (() -> Unit)? = null,
    onResumeCompany: (() -> Unit)? = null,
    adaptiveWindow: AdaptiveWindowInfo? = null,
) {
    val colors = LocalTikramColors.current
    // Created at screen level and passed into the checklist, so its disclosure state is saved per
    // scope key instead of living only as long as the checklist's own composition.
    val checklistStateHolder = rememberSaveableStateHolder()
    // Stays false when adaptiveWindow is null, because the `&&` stops before the second access. It
    // drives two decisions: the checklist's default expansion and whether the bottom bar is drawn.
    val tabletRoute = adaptiveWindow?.navigationMode != null &&
        adaptiveWindow.navigationMode != AdaptiveNavigationMode.BottomBar
    // Respect an explicit product decision first. Only a null/omitted
    // value means "no owner override": compact phones collapse by
    // default, while tablets and foldables expand by default.
    val checklistInitialExpansion = businessSetupInitiallyExpanded ?: if (tabletRoute) {
        // Outside tablet routes, the height check uses adaptiveWindow.heightDp when present, or
        // else the configuration's screen height. For example, a phone at 640 dp starts collapsed
        // and one at 720 dp starts expanded, unless businessSetupInitiallyExpanded says otherwise.
        true
    } else {
        (adaptiveWindow?.heightDp ?: LocalConfiguration.current.screenHeightDp) >= 700
    }
    TikramScreen {
        // Later the body takes weight(1f), so it fills whatever height is left and pushes the
        // bottom bar to the bottom of this column.
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
            ProIdentityRow(
                name = state.proName, isLive = state.isLive, score = state.score,
                viaOwnPhone = state.orgHasMultipleMembers, onMe = onMe, onBell = onBell, onLive = onLive,
                onSwitchRole = onSwitchRole,
            )
            Spacer(Modifier.height(16.dp))
            // The company-resume banner takes precedence over the radar. The radar appears only
            // when the pro is live, so a non-live pro with no pending resume sees neither banner.
            if (state.companyResumePending) {
                ProCompanyResumeBanner(onResume = onResumeCompany)
            } else if (state.isLive) {
                ProRadarBanner(openCount = state.openCount, urgentCount = state.urgentCount)
            }
            // Both this entry and the verification entry open through onMe, the same callback the
            // identity row uses.
            ProBusinessHoursEntry(
                hours = businessHours,
                projection = businessHoursProjection,
                isLoading = businessHoursLoading,
                isUnavailable = businessHoursUnavailable,
                canEdit = canEditBusinessHours,
                onOpen = onMe,
            )
            ProBusinessSetupChecklist(
                state = businessSetupChecklist,
                initiallyExpanded = checklistInitialExpansion,
                // The disclosure intentionally survives Me↔Pro navigation via
                // rememberSaveable. Scoping it to Pro, the merchant/shop, and the
                // signed issue set keeps an expansion from an older gate from
                // hiding a newly-blocking step that now occupies the same row.
                stateHolder = checklistStateHolder,
                disclosureScopeKey = businessSetupDisclosureScopeKey,
                onOpenBusinessHours = onBusinessHoursChecklist,
                onOpenCapabilities = onCapabilitiesChecklist,
                onOpenWhere = onWhereChecklist,
                onOpenLocation = onLocationChecklist,
            )
            ProVerificationEntry(
                state = state,
                onOpen = onMe,
            )
            // The Repeat tab never becomes the active tab here. Choosing it selects PreBooked and
            // then calls onNav(4), so state.activeTab stays on PreBooked.
            ProFeedTabs(
                open = state.openCount, preBooked = state.preBookedCount,
                won = state.wonCount, repeat = repeatOffers.size,
                selected = state.activeTab,
                onTab = {
                    if (it == ProFeedTab.Repeat) {
                        onTab(ProFeedTab.PreBooked); onNav(4) // repeat leads live on Activity
                    } else onTab(it)
                },
            )
            Spacer(Modifier.height(16.dp))
            // Only the first matching branch renders, so a loading or failed state hides any leads
            // still in the lists. The empty branch needs both lists to be empty, and it also
            // yields to two cases: the Won tab with a wonJobId, or the Open tab with repeat
            // offers. Those fall through to the list so the confirmation or the direct offers can
            // still render.
            when {
                state.isLoading -> Box(
                    Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = LocalTikramColors.current.accent) }
                state.loadFailed -> Box(
                    Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) { OfflineRetry(onRetry = onRetry) }
                // The empty body depends on the tab.
                state.liveLeads.isEmpty() && state.sentLeads.isEmpty() &&
                    !(state.activeTab == ProFeedTab.Won && wonJobId != null) &&
                    !(state.activeTab == ProFeedTab.Open && repeatOffers.isNotEmpty()) -> Column(Modifier.fillMaxWidth()) {
                    // The title depends on the tab, and the tab itself is also passed through to
                    // AdvisoryBody.
                    AdvisoryBody(
                        when (state.activeTab) {
                            // Sent offers may already be accepted, so the copy
                            // depends on that.
                            ProFeedTab.PreBooked -> sentEmptyTitle(state.hasAcceptedSentOffers)
                            ProFeedTab.Won -> "Nothing here yet."
                            // Open-tab copy must never promise a customer
                            // request for a merchant without a commercially ready
                            // Live profile.
                            else -> leadEmptyTitle(
                                state.isLive,
                                state.locationServicesDisabled,
                            )
                        },
                        state.activeTab,
                        Modifier,
                    )
                    // Shown only when the Open tab is empty because the pro is not live, giving a
                    // direct path to onLive.
                    if (state.activeTab == ProFeedTab.Open && !state.isLive) {
                        Spacer(Modifier.height(16.dp))
                        BackLink("Turn on availability", onClick = onLive)
                    }
                }
                else -> LazyColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The header counts urgent leads when there are any, and otherwise points to
                    // pre-booked jobs. For example, urgentCount 1 gives "1 urgent lead below.", 3
                    // gives "3 urgent leads below.", and 0 with preBookedCount 2 gives "Pre-booked
                    // jobs below."
                    if (state.urgentCount > 0 || state.preBookedCount > 0) {
                        item {
                            Text(
                                (if (state.urgentCount > 0) "${state.urgentCount} urgent lead${if (state.urgentCount == 1) "" else "s"}" else "Pre-booked jobs") + " below.",
                                style = MaterialTheme.typography.labelMedium,
                                color = LocalTikramColors.current.mutedFaint,
                            )
                        }
                    }
                    // Lazy list keys must be unique across the whole column. The "lead" and "sent"
                    // prefixes stop an id from one list clashing with an equal id from the other.
                    items(state.liveLeads, key = { "lead${it.id}" }) { lead ->
                        ProLeadCard(
                            lead = lead, nowSeconds = state.nowSeconds,
                            isLive = state.isLive, onOpen = { onOpenLead(lead.id) },
                        )
                    }
                    // The card is keyed by offerId but opens with the job's id through onOpenSent.
                    items(state.sentLeads, key = { "sent${it.offerId}" }) { item ->
                        ProSentLeadCard(item = item, onOpen = { onOpenSent(item.jobId) })
                    }
                    // Appended after both lists, so a just-won job's confirmation follows any
                    // remaining cards on the Won tab.
                    if (state.activeTab == ProFeedTab.Won && wonJobId != null) {
                        item { WonConfirmation(jobId = wonJobId, onOpen = { onOpenWon(wonJobId) }) }
                    }
                    // Direct offers are listed on the Open tab.
                    if (state.activeTab == ProFeedTab.Open) {
                        // This item is added on every Open-tab list, even when repeatOffers is
                        // empty. DirectOffersSection receives the note and all three direct-offer
                        // callbacks.
                        item {
                            DirectOffersSection(
                                repeatOffers, repeatNote, onAcceptDirect, onDeclineDirect, onProposeRepeat,
                            )
                        }
                    }
                }
            }
            // Tablet routes navigate from the side rail instead.
            if (!tabletRoute) {
                // Drawn after the weighted body, so it sits at the foot of the column. It
                // highlights Leads and forwards navigation indices to onNav.
                ProRoleBottomBar(current = ProNavTab.Leads, badge = state.newBadge, onNav = onNav)
            }
        }
    }
}
