/*
 * Defines the UI state for the professional's leads screen and renders it with Compose.
 * ProLeadsScreen stacks a status-bar spacer, the business header, an optional offline or
 * business-hours strip, a body area and the role nav bar. The state's body field decides what
 * fills the body area. For Ready it lists new, sent and won leads as tappable names, and each tap
 * reports that lead's leadRef through a callback. Any other body is turned into a StateKind by
 * kind() and shown centred by LeadsStateBlock, which picks default texts and a single action for
 * each kind.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.MerchantHoursProjection
import om.tikram.app.design.FitOrScrollColumn
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.OfflineStrip
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.statusBarInset

/**
 * LeadsHeader hands this to BusinessHeaderPresentation.biz. The fields aiSummary and openNow
 * default to null, and rating is nullable with no default.
 */
data class LeadsHeaderUi(
    val businessName: String,
    val rating: Double?,
    val reviewCount: Int,
    val aiSummary: String? = null,
    val unreadNotifications: Int,
    /** Open now / closed chip state. */
    val openNow: Boolean? = null,
)

/**
 * In ProLeadsScreen only customerName and leadRef are read: the name is the row text and the ref
 * is passed to onOpenLead.
 */
data class LeadsStub(
    val leadRef: String,
    val customerName: String,
    val districtKey: String,
    val dateKey: String,
    val budgetKey: String,
    val shortDesc: String,
    val timeAgoKey: String,
)

/**
 * chancePhKey defaults to a fixed literal. The screen shows customerName and passes leadRef to
 * onOpenSent.
 */
data class SentStub(
    val leadRef: String,
    val customerName: String,
    val offerBudgetKey: String,
    val chancePhKey: String = "Почти свои",
    val timeAgoKey: String,
)

/**
 * The screen shows customerName and passes leadRef to onOpenWon. The other fields are not read
 * here.
 */
data class WonStub(
    val leadRef: String,
    val customerName: String,
    val priceFromAmd: Long,
    val dateKey: String,
    val timeAgoKey: String,
)

/**
 * Only header, the three lead lists and body have no default. body picks the branch ProLeadsScreen
 * draws, and stale matters only when body is Ready.
 */
data class ProLeadsUiState(
    val header: LeadsHeaderUi,
    val newLeads: List<LeadsStub>,
    val sent: List<SentStub>,
    val won: List<WonStub>,
    val directInbox: List<DirectOfferDemo> = List(4) {
        /**
         * The default builds four demo offers. The index it runs from 0 to 3 and picks the name
         * and arrival text from four-entry lists, so the count cannot grow past those lists. Even
         * indexes get the lower budget text. remainingSeconds is 24 hours plus it hours, e.g. it =
         * 0 gives 86400 and it = 3 gives 86400 + 10800 = 97200.
         */
        DirectOfferDemo(
            offerRef = "demo-direct-$it",
            jobRef = "demo-job-$it",
            customerName = listOf("Эллен С.", "Ани П.", "Марине А.", "Торгом А.")[it],
            serviceKey = "home_cleaning",
            districtKey = "Арабкир",
            budgetKey = if (it % 2 == 0) "За 100–200 драм" else "За 200–300 драм",
            arrivalKey = listOf("09.07 · до полудня", "09.07 · после 14:00", "11.07 · во второй половине дня", "10.07 · утром")[it],
            remainingSeconds = 24L * 3600 + it * 60 * 60L,
        )
    },
    val directBusyBlock: Boolean = false,
    val leadCode: String = "a9f31c72",
    val directExpired: Boolean = false,
    val autoBand: AutoBandUi? = null,
    val serviceChips: List<ServiceChipUi> = emptyList(),
    val standingNote: Int? = om.tikram.app.R.string.sh_probation_badge,
    val caughtUp: Boolean = false,
    val body: LeadsBody,
    val stale: Boolean = false,
    /** Merchant pause state shown in the business-hours strip. */
    val pauseScope: String? = null,
    val pauseUntil: Long? = null,
    val canResumeCompany: Boolean = false,
)

/**
 * Loading maps to Loading. Paused and every other body, including Ready, map to Empty.
 */
private fun LeadsBody.kind(): StateKind = when (this) {
    // Each blocking body maps to the StateKind of the same name.
    LeadsBody.Offline  -> StateKind.Offline
    LeadsBody.SysDown  -> StateKind.SysDown
    LeadsBody.InReview -> StateKind.InReview
    LeadsBody.Banned   -> StateKind.Banned
    LeadsBody.Paused -> StateKind.Empty
    LeadsBody.Loading  -> StateKind.Loading
    else               -> StateKind.Empty
}

/**
 * Only the leads tab carries a count, which the caller passes as state.newLeads.size, so sent and
 * won leads are not counted.
 */
@Composable
private fun leadsTabs(newCount: Int): List<RoleTab> = listOf(
    RoleTab("nav.leads", R.string.sh_tab_leads, null, null, newCount),
    RoleTab("nav.messages", R.string.sh_tab_messages, null, null, 0),
    RoleTab("nav.profile", R.string.sh_tab_profile, null, null, 0),
)

@Composable
fun ProLeadsScreen(
    state: ProLeadsUiState,
    onMe: () -> Unit,
    onBell: () -> Unit,
    onResumeCompany: () -> Unit,
    businessHours: MerchantHours?,
    businessHoursProjection: MerchantHoursProjection?,
    businessHoursLoading: Boolean,
    businessHoursUnavailable: Boolean,
    canEditBusinessHours: Boolean,
    onLive: () -> Unit,
    onNav: (String) -> Unit,
    tabletRoute: Boolean,
    businessSetupChecklist: BusinessSetupChecklistState,
    onTab: (Int) -> Unit,
    onOpenSent: (String) -> Unit,
    repeatOffers: List<String>,
    wonJobId: String?,
    repeatNote: String?,
    onAcceptDirect: (String) -> Unit,
    onDeclineDirect: (String) -> Unit,
    onProposeRepeat: (String, String) -> Unit,
    checklistStateHolder: SaveableStateHolder,
    onBusinessHoursChecklist: () -> Unit,
    onCapabilitiesChecklist: () -> Unit,
    checklistInitialExpansion: Boolean,
    businessSetupDisclosureScopeKey: List<Any?>,
    onWhereChecklist: () -> Unit,
    onLocationChecklist: () -> Unit,
    onOpenLead: (String) -> Unit,
    onOpenWon: (String) -> Unit,
    onRetry: () -> Unit,
    onSwitchRole: () -> Unit,
) {
    TikramScreen {
        Column(Modifier.fillMaxSize()) {
            // Pushes the header below the status bar.
            Spacer(Modifier.height(statusBarInset()))
            LeadsHeader(state.header, onMe, onBell)
            // Stale ready data shows the offline strip; the hours strip appears only for Ready or Loading.
            if (state.body == LeadsBody.Ready && state.stale) {
                OfflineStrip(stringResource(R.string.sh_offline_strip))
            } else if (state.body == LeadsBody.Ready || state.body == LeadsBody.Loading) {
                // The resume callback is passed only when canResumeCompany is true. Otherwise the
                // strip receives null.
                BusinessHoursStatusStrip(
                    state.pauseScope,
                    state.pauseUntil,
                    if (state.canResumeCompany) onResumeCompany else null,
                    businessHours,
                    businessHoursProjection,
                    businessHoursLoading,
                    businessHoursUnavailable,
                    canEditBusinessHours,
                    onLive,
                )
            }
            // Both branches give their column weight(1f), so the nav bar stays at the bottom
            // whatever the body holds.
            if (state.body == LeadsBody.Ready) {
                FitOrScrollColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows appear in the order new, then sent, then won. Each row is a full-width
                    // clickable text.
                    state.newLeads.forEach { lead ->
                        Text(lead.customerName, Modifier.fillMaxWidth().clickable { onOpenLead(lead.leadRef) })
                    }
                    state.sent.forEach { sent ->
                        Text(sent.customerName, Modifier.fillMaxWidth().clickable { onOpenSent(sent.leadRef) })
                    }
                    state.won.forEach { won ->
                        Text(won.customerName, Modifier.fillMaxWidth().clickable { onOpenWon(won.leadRef) })
                    }
                }
            } else {
                FitOrScrollColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The two equal-weight spacers share the leftover height, which centres the
                    // state block vertically.
                    Spacer(Modifier.weight(1f))
                    LeadsStateBlock(state.body.kind(), onRetry, onSwitchRole)
                    Spacer(Modifier.weight(1f))
                }
            }
            // Tab 0, the leads tab, is marked selected. The bar is hidden on the tablet route.
            RoleNavBar(leadsTabs(state.newLeads.size), 0, onNav, visible = !tabletRoute)
        }
        HomeIndicatorMock()
    }
}

@Composable
private fun LeadsHeader(
    header: LeadsHeaderUi,
    onMe: () -> Unit,
    onBell: () -> Unit,
) {
    // Passes the open-badge text and uses the BusinessLeads layout.
    AppTopBar(
        BusinessHeaderPresentation.biz(header, stringResource(om.tikram.app.R.string.sh_badge_open)),
        onMe,
        onBell = onBell,
        bellOutline = true,
        layout = BusinessHeaderLayout.BusinessLeads,
    )
}

@Composable
internal fun LeadsStateBlock(
    kind: StateKind,
    onRetry: () -> Unit,
    onSwitchRole: () -> Unit,
    title: String? = null,
    body: String? = null,
    onBack: (() -> Unit)? = null,
) {
    // Empty and Cool share the same texts, and so do HardBanned and Banned. Error uses the retry
    // string as its body. Loading gets empty strings for both.
    val (defaultTitle, defaultBody) = when (kind) {
        StateKind.Empty  -> stringResource(R.string.sh_leads_empty_title) to
            stringResource(R.string.sh_leads_empty_body)
        StateKind.Cool   -> stringResource(R.string.sh_leads_empty_title) to
            stringResource(R.string.sh_leads_empty_body)
        StateKind.Offline  -> stringResource(R.string.sh_leads_offline_t) to
            stringResource(R.string.sh_leads_offline_b)
        StateKind.SysDown  -> stringResource(R.string.sh_leads_sysdown_t) to
            stringResource(R.string.sh_leads_sysdown_b)
        StateKind.InReview -> stringResource(R.string.sh_leads_review_t) to
            stringResource(R.string.sh_leads_review_b)
        StateKind.HardBanned ->
            stringResource(R.string.sh_leads_banned_t) to stringResource(R.string.sh_leads_banned_b)
        StateKind.Banned -> stringResource(R.string.sh_leads_banned_t) to
            stringResource(R.string.sh_leads_banned_b)
        StateKind.Error    -> stringResource(R.string.sh_error) to stringResource(R.string.sh_retry)
        StateKind.Loading  -> "" to ""
    }
    // Banned states offer a back action when the caller provides one.
    val showBack = onBack != null && (kind == StateKind.HardBanned || kind == StateKind.Banned)
    // The action label follows this order. With onBack present, either banned kind shows back.
    // Plain Banned without onBack shows the switch label. Everything else, including HardBanned
    // without onBack, shows retry.
    val cta = when {
        showBack -> stringResource(R.string.nav_back)
        kind == StateKind.Banned -> stringResource(R.string.sh_switch)
        else -> stringResource(R.string.sh_retry)
    }
    // A caller-supplied title or body replaces the default, and this holds for Loading as well.
    // The click handler runs the same case order as the label, so the label and the action always
    // agree.
    EmptyState(title ?: defaultTitle, body ?: defaultBody, cta) {
        when {
            // showBack is true only when onBack is non-null, so the non-null assertion holds here.
            showBack -> onBack!!()
            kind == StateKind.Banned -> onSwitchRole()
            else -> onRetry()
        }
    }
}
