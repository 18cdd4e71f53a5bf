/*
 * Builds the profile screen's UI state from the session, the chosen context and caller-owned
 * flags, then passes MeScreen one callback per row, tab, bell, home line, sign-out and AI-consent
 * action. The MutableState holders (confirm, signingOut, confirmAi, homeRetry) belong to the
 * caller. Callbacks write to them, and the next recomposition reads them back into MeUiState.
 * Dialogs take two steps: a row raises a confirm flag, and only the confirm callback sets
 * signingOut and calls the model. A separate lifecycle helper re-reads the system notification
 * setting whenever the screen resumes.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import om.tikram.app.R
import om.tikram.app.data.repo.SessionState
import om.tikram.app.feature.context.ContextOption
import om.tikram.app.feature.context.ContextRole
import om.tikram.app.feature.roles.MeHomeLineKind
import om.tikram.app.feature.roles.MeHomeLoad
import om.tikram.app.feature.roles.MeRow
import om.tikram.app.feature.roles.MeRowKind
import om.tikram.app.feature.roles.RoleTab
import om.tikram.app.feature.roles.MeScreen
import om.tikram.app.feature.roles.MeUiState
import om.tikram.app.feature.roles.meHomeMayEdit
import om.tikram.app.navigation.RoleNav

// Refreshes the notification switch each time the screen resumes, except while inspecting.
private fun DisposableEffectScope.observeNotificationsOnResume(
    lifecycle: Lifecycle,
    inspecting: Boolean,
    context: Context,
    notificationsOn: MutableState<Boolean>,
): DisposableEffectResult {
    // The observer reacts only to ON_RESUME, so a change made in system settings shows up when the
    // user returns to the screen.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && !inspecting) {
            // While inspecting, the switch keeps whatever value it already holds and is not
            // overwritten by this device's setting.
            notificationsOn.value = NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a stale effect from writing into a MutableState that
    // is no longer shown.
    return onDispose { lifecycle.removeObserver(observer) }
}

/*
 * Content of the route that shows the profile screen. It builds the profile state
 * and the callbacks for each row, tab, sign-out and AI consent action.
 */
@Composable
internal fun meRouteContent(
    contextOption: ContextOption?,
    role: ContextRole,
    contextLine: String?,
    showHouseholdPlace: Boolean,
    inspecting: Boolean,
    placeLine: String?,
    switchSub: String,
    rows: List<MeRow>,
    tabs: List<RoleTab>,
    selected: Int,
    model: FlowModel,
    context: android.content.Context,
    aiOn: Boolean,
    nav: RoleNav,
    surface: Surface,
    lineKind: MeHomeLineKind,
    homeRetry: MutableState<Int>,
    canEditHome: Boolean,
    session: SessionState,
    confirm: MutableState<Boolean>,
    signingOut: MutableState<Boolean>,
    confirmAi: MutableState<Boolean>,
    homeLoad: MeHomeLoad,
    photo: ImageBitmap?,
    onPhoto: () -> Unit,
) {
    // Verified name from the session; the context title fills the gap when there is none.
    val me = verifiedCurrentMe(session)
    // The name falls back in order: the verified session name, then the context title, then an
    // empty string. Phone stays null when there is no verified current user.
    val state = MeUiState(
        name = verifiedCurrentName(session) ?: (contextOption?.let { it.title } ?: ""),
        phone = me?.let { it.phoneMasked },
        role = role,
        initial = contextOption?.let { it.initial } ?: "",
        context = contextLine,
        // Hidden only while a household place line is still missing outside inspection.
        homeSet = !showHouseholdPlace || inspecting || placeLine != null,
        switchSub = switchSub,
        rows = rows,
        tabs = tabs,
        selectedTab = selected,
        confirmSignOut = confirm.value,
        signingOut = signingOut.value,
        confirmAiWithdraw = confirmAi.value,
    )
    MeScreen(
        state = state,
        onSwitch = { model.switcherOpen = true },
        onRow = { kind ->
            when (kind) {
                MeRowKind.Household -> nav.go("rn-household")
                MeRowKind.Places -> nav.go("rn-me-places")
                MeRowKind.HomeCare -> nav.go("hm-care")
                MeRowKind.Security -> {
                    // The model is told about the PIN change before navigating, so the security
                    // route opens with that model state already set.
                    model.beginPinChange()
                    nav.go("rn-me-security")
                }
                MeRowKind.Style -> nav.go("rn-me-style")
                MeRowKind.History -> nav.go("rn-me-history")
                MeRowKind.Notifications ->
                    if (!openNotificationSettings(context)) {
                        // The notice appears only when openNotificationSettings reports false.
                        model.notice = Notice(R.string.rn_me_notif_unavailable)
                    }
                MeRowKind.AiHelp ->
                    // Withdrawing consent asks for confirmation first.
                    if (aiOn) {
                        // Setting this flag only opens the confirmation. The actual withdrawal
                        // happens in onConfirmAiWithdraw.
                        confirmAi.value = true
                    } else {
                        model.grantAiConsent { }
                    }
                MeRowKind.Voice -> nav.go("vc-16-settings-voice")
                MeRowKind.Language -> nav.go("rn-me-language")
                // The current value is read from the model at tap time and negated, so each tap
                // flips it.
                MeRowKind.ProTranslate -> model.setProTranslate(!model.proTranslateOn())
                MeRowKind.VoluntaryFee -> nav.go("rn-me-voluntary-fee")
                MeRowKind.DirectPay -> nav.go("rn-me-direct-pay")
                MeRowKind.Company -> nav.go("rn-me-business")
                MeRowKind.Knowledge -> nav.go("rn-me-knowledge")
                MeRowKind.Licences -> nav.go("rn-me-licences")
                MeRowKind.Help -> nav.go("rn-me-reports")
                // This only asks for confirmation. onConfirmSignOut later sets signingOut before
                // calling model.signOut, so the screen can show progress.
                MeRowKind.SignOut -> confirm.value = true
                // Other rows have no action here.
                else -> Unit
            }
        },
        onBell = {
            // Pro surfaces open the Pro inbox; others open the context switcher.
            if (bellOpensProInbox(surface)) openProNotifications(nav.go)
            else model.switcherOpen = true
        },
        onTab = { index ->
            when (surface) {
                // Re-tapping the Me tab stays put.
                Surface.Customer -> if (index != 3) onCustomerTab(model, nav, index)
                // Each surface skips its own Me tab index: 3 for Customer, 2 for Staff and
                // Technician. For example, Staff tapping index 2 does nothing.
                Surface.Staff -> if (index != 2) onStaffTab(model, nav, index, "rn-me")
                Surface.Technician -> if (index != 2) onTechTab(model, nav, index)
                // ProLeads forwards every index, including a re-tap.
                Surface.ProLeads -> onProTab(model, nav, index)
                // Tab taps on Ops do nothing.
                Surface.Ops -> { }
            }
        },
        onConfirmSignOut = {
            signingOut.value = true
            model.signOut(nav.root)
        },
        onCancelSignOut = { confirm.value = false },
        onConfirmAiWithdraw = {
            signingOut.value = true
            model.withdrawAiConsent(nav.root)
        },
        onCancelAiWithdraw = { confirmAi.value = false },
        photo = photo,
        onPhoto = onPhoto,
        onHome = if (inspecting || !showHouseholdPlace) {
            // Inspection is read-only: no edit path.
            null
        } else if (lineKind == MeHomeLineKind.Retry) {
            { homeRetry.value++ }
        } else if (meHomeMayEdit(homeLoad, canEditHome)) {
            { nav.go("rn-me-home") }
        } else {
            // The checks run in order: inspection or no household place, then a Retry line, then
            // meHomeMayEdit. A Retry line therefore always gets the retry callback, which adds one
            // to homeRetry on each tap (0 becomes 1). A null onHome gives MeScreen no home action.
            null
        },
    )
}
