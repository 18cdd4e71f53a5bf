/*
 * Builds the state for the "Me" settings screen of whichever context is active and hands it to
 * meRouteContent. It collects the session, the context list and the active context from the
 * backend, prepares one MeRow per possible row kind, then keeps and orders only the kinds chosen
 * by meRowKindsForContext and the knowledge and reports helpers. Several LaunchedEffects load the
 * pro payment settings, household style, places, history use and the home summary, keyed on the
 * active context so a switch reloads them. A lifecycle observer re-reads the notification setting
 * on resume, and MePhoto wraps everything to supply the photo and its picker.
 */
package om.tikram.app.flow

import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.R
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.design.AppLanguage
import om.tikram.app.feature.context.ContextRole
import om.tikram.app.feature.feedback.FeedbackFlags
import om.tikram.app.feature.feedback.MyReports
import om.tikram.app.feature.onboarding.ConsentGate
import om.tikram.app.feature.onboarding.wilayatOptions
import om.tikram.app.feature.roles.DirectPay
import om.tikram.app.feature.roles.MeHomeLineKind
import om.tikram.app.feature.roles.MeHomeLoad
import om.tikram.app.feature.roles.MePhoto
import om.tikram.app.feature.roles.MeRow
import om.tikram.app.feature.roles.MeRowKind
import om.tikram.app.feature.roles.RoleTab
import om.tikram.app.feature.roles.StyleCopy
import om.tikram.app.feature.roles.VoluntaryFee
import om.tikram.app.feature.roles.aiHelpRowValue
import om.tikram.app.feature.roles.isUnsetHomePhrase
import om.tikram.app.feature.roles.loadMeHome
import om.tikram.app.feature.roles.meHomeFallbackLine
import om.tikram.app.feature.roles.meHomeLine
import om.tikram.app.feature.roles.meHomeLineKind
import om.tikram.app.feature.roles.meHomePlace
import om.tikram.app.navigation.RoleNav

@Composable
fun MeRoute(model: FlowModel, nav: RoleNav) {
    val context = LocalContext.current
    val inspecting = LocalInspectionMode.current
    // Collected with collectAsStateWithLifecycle, so these flows are only observed while the
    // screen's lifecycle is at least started.
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    // These flags live across recompositions and are handed to meRouteContent as mutable state, so
    // the content can flip them.
    val confirm = remember { mutableStateOf(false) }
    val confirmAi = remember { mutableStateOf(false) }
    val signingOut = remember { mutableStateOf(false) }
    val householdRole = model.activeHouseholdRole()
    val surface = surfaceOf(active, householdRole)
    val options = contextState(model, contexts, active, verifiedCurrentName(session))
    val me = options.active
    // With no active option the screen falls back to the HomeOwner role.
    val role = me?.role ?: ContextRole.HomeOwner
    // The number of options besides the active one, clamped so an empty list gives 0 rather than
    // -1. For example, 3 options give 2 others and the plural string, while 1 option gives 0 and
    // the "only" string.
    val others = (options.options.size - 1).coerceAtLeast(0)
    // The when has no else branch, so it must cover every ContextRole; a new role will not compile
    // until it is mapped here.
    val roleName = stringResource(
        when (role) {
            ContextRole.HomeOwner -> R.string.rn_role_home_owner
            ContextRole.Member -> R.string.rn_role_member
            ContextRole.Staff -> R.string.rn_role_staff
            ContextRole.Guest -> R.string.rn_role_guest
            ContextRole.ProOwner -> R.string.rn_role_owner
            ContextRole.OmaniPro -> R.string.rn_role_omani_pro
            ContextRole.Technician -> R.string.rn_role_technician
            ContextRole.Dispatcher -> R.string.rn_role_dispatcher
            ContextRole.Accountant -> R.string.rn_role_accountant
            ContextRole.Ops -> R.string.rn_role_ops
        }
    )
    // "Only your X role" when there is nothing else, otherwise the role plus a count of the others.
    val switchSub = if (others == 0) {
        stringResource(R.string.rn_me_only_role, roleName)
    } else {
        // others is passed twice: once to choose the plural form, and again as a format argument
        // after roleName.
        pluralStringResource(R.plurals.rn_me_other_roles, others, roleName, others)
    }
    // The platform setting can change outside the app, so it is re-read on every resume.
    // Previews have no platform state to read.
    var notificationsOn by remember { mutableStateOf(inspecting || NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle and preview mode, so a new lifecycle owner gets a fresh observer; the
    // old one is removed on dispose.
    DisposableEffect(lifecycle, inspecting) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !inspecting)
                notificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Remembered per context, this lambda resolves the title resource through context.getString
    // and wraps it in a MeRow with the kind and value; a null value leaves a title-only row.
    val row = remember(context) { { kind: MeRowKind, title: Int, value: String? -> MeRow(kind, context.getString(title), value) } }
    val notificationsRow = row(
        MeRowKind.Notifications,
        R.string.rn_me_notifications,
        stringResource(if (notificationsOn) R.string.rn_me_notif_on else R.string.rn_me_notif_off),
    )
    // Any consent gate other than Ask counts as on; previews always show on.
    val aiOn = inspecting || model.aiConsentGate() != ConsentGate.Ask
    val aiState = stringResource(if (aiOn) R.string.rn_me_ai_on else R.string.rn_me_ai_off)
    val aiHelpRow = row(
        MeRowKind.AiHelp,
        R.string.rn_me_ai,
        aiHelpRowValue(aiState, aiOn, model.aiConsentVersion()),
    )
    val languageRow = row(MeRowKind.Language, R.string.rn_me_language, stringResource(AppLanguage.nativeName(nav.language)))
    val proTranslate = model.proTranslateOn()
    val proTranslateRow = row(
        MeRowKind.ProTranslate,
        R.string.pro_translate_row,
        stringResource(if (proTranslate) R.string.rn_me_notif_on else R.string.pro_translate_off),
    )
    // Voluntary fee and direct pay apply to pro surfaces only.
    val isPro = surface == Surface.ProLeads || surface == Surface.Technician
    // Restarts when the active context key or isPro changes. On non-pro surfaces nothing loads,
    // and voluntaryFeeBp and directPay keep whatever they already held.
    LaunchedEffect(active?.key, isPro) {
        if (isPro) {
            model.loadVoluntaryFee()
            model.loadDirectPay()
        }
    }
    val feeRow = MeRow(MeRowKind.VoluntaryFee, "Voluntary fee", VoluntaryFee.label(model.voluntaryFeeBp))
    // DirectPay.summary receives localized labels for cash, bank, mobile and the off state, and
    // builds the value from model.directPay.
    val directPayRow = MeRow(
        MeRowKind.DirectPay,
        stringResource(R.string.direct_pay_title),
        DirectPay.summary(
            model.directPay,
            stringResource(R.string.pay_direct_cash),
            stringResource(R.string.pay_direct_bank),
            stringResource(R.string.pay_direct_mobile),
            stringResource(R.string.direct_pay_off),
        ),
    )
    val company = row(MeRowKind.Company, R.string.rn_me_company, null)
    // The household style preferences shown as one joined line.
    val preferencesValue = model.householdStyle?.let { p ->
        listOf(
            context.getString(StyleCopy.price(p.priceQuality)),
            context.getString(StyleCopy.parts(p.partsGrade)),
            context.getString(StyleCopy.repair(p.repairReplace)),
            context.getString(StyleCopy.speed(p.speedPrice)),
        ).joinToString(" · ")
    }
    // The value stays null, and the row shows no value, until householdStyle has loaded.
    val preferences = row(MeRowKind.Style, R.string.rn_me_style, preferencesValue)
    // && binds tighter than ||, so staff always get places, while customers get them only as
    // HomeOwner or Member.
    val showPlaces = surface == Surface.Staff ||
        surface == Surface.Customer &&
        (role == ContextRole.HomeOwner || role == ContextRole.Member)
    val places = row(
        MeRowKind.Places, R.string.pl_me,
        if (model.savedHomes.isEmpty()) stringResource(R.string.pl_me_none)
        else stringResource(R.string.pl_me_sub, model.savedHomes.size),
    )
    val showStyle = surface == Surface.Customer || surface == Surface.Staff
    // One effect drives both loads and restarts when the context key or either flag changes; each
    // load runs only when its own flag is set.
    LaunchedEffect(active?.key, showStyle, showPlaces) { if (showStyle) model.loadHouseholdStyle(); if (showPlaces) model.refreshPlaces() }
    val historyValue = stringResource(
        when (model.historyUse) {
            HomeHistoryUse.Ask -> R.string.hh_me_ask
            HomeHistoryUse.Always -> R.string.hh_me_always
            HomeHistoryUse.Never -> R.string.hh_me_never
        }
    )
    val historyRow = row(MeRowKind.History, R.string.hh_me_title, historyValue)
    // Home memory belongs to the household: owner and members only.
    val showHistory = surface == Surface.Customer && (role == ContextRole.HomeOwner || role == ContextRole.Member)
    // History use is fetched only when the history row can show, which is a customer surface as
    // owner or member.
    LaunchedEffect(active?.key, showHistory) { if (showHistory) model.loadHistoryUse() }
    val voiceRow = row(MeRowKind.Voice, R.string.vc_settingsTitle, voiceRowValue(model))
    val homeCare = row(MeRowKind.HomeCare, R.string.hc_me, stringResource(R.string.hc_me_sub))
    val signOutRow = row(MeRowKind.SignOut, R.string.rn_me_signout, null)
    val versionRow = row(MeRowKind.Version, R.string.rn_me_version, "600 (600)")
    val licencesRow = row(MeRowKind.Licences, R.string.rn_licences_title, null)
    val householdRow = row(MeRowKind.Household, R.string.hh_title, null)
    val securityRow = row(MeRowKind.Security, R.string.rn_me_security, stringResource(R.string.rn_me_security_sub))
    val reportsRow = row(MeRowKind.Help, R.string.fb_my_reports, null)
    // Reports are offered only outside previews, when MyReports.offered accepts the feedback flag
    // and the current language.
    val showReports = !inspecting && MyReports.offered(FeedbackFlags.isOn(context), nav.language)
    val knowledgeRow = row(MeRowKind.Knowledge, R.string.kn_title, null)
    val showKnowledge = !inspecting && ProKnowledgePage.offered(active?.kind, active?.role, nav.language)
    // Row kinds come from meRowKindsForContext, and the knowledge and reports helpers may add
    // their kinds depending on the flags. Each kind is then swapped for its prepared row. Any kind
    // without a branch throws, so a new kind returned by these helpers needs a branch here.
    val rows = ProKnowledgePage.withRow(
            meRowKindsForContext(
                surface,
                role,
                active?.kind,
                householdRole,
            ),
            showKnowledge,
        )
        .let { MyReports.withRow(it, showReports) }
        .map {
        when (it) {
            MeRowKind.Household -> householdRow
            MeRowKind.Places -> places
            MeRowKind.HomeCare -> homeCare
            MeRowKind.Security -> securityRow
            MeRowKind.Style -> preferences
            MeRowKind.History -> historyRow
            MeRowKind.Notifications -> notificationsRow
            MeRowKind.AiHelp -> aiHelpRow
            MeRowKind.Voice -> voiceRow
            MeRowKind.Language -> languageRow
            MeRowKind.ProTranslate -> proTranslateRow
            MeRowKind.VoluntaryFee -> feeRow
            MeRowKind.DirectPay -> directPayRow
            MeRowKind.Company -> company
            MeRowKind.Knowledge -> knowledgeRow
            MeRowKind.Version -> versionRow
            MeRowKind.Licences -> licencesRow
            MeRowKind.Help -> reportsRow
            MeRowKind.SignOut -> signOutRow
            else -> error("rn-me has no $it row")
        }
    }
    // Each surface pairs its tab list with the index of its highlighted tab; ProLeads and Ops pass
    // -1 instead of an index.
    val (tabs, activeTab) = when (surface) {
        Surface.Customer -> customerTabs() to 3
        Surface.Staff -> staffTabs() to 2
        Surface.Technician -> techTabs() to 2
        Surface.ProLeads -> proTabs() to -1
        Surface.Ops -> emptyList<RoleTab>() to -1
    }
    // Customer and staff surfaces show the household's home; other surfaces fall back to
    // the context's display name.
    val showHouseholdPlace = surface == Surface.Customer || surface == Surface.Staff
    // Only a context of kind "customer" supplies a household id; every other kind gives null.
    val householdId = active?.takeIf { it.kind == "customer" }?.householdId
    // Both are remembered per householdId, so a change of household resets the load to Loading and
    // the retry count to 0.
    var homeLoad by remember(householdId) { mutableStateOf<MeHomeLoad>(MeHomeLoad.Loading) }
    val homeRetry = remember(householdId) { mutableStateOf(0) }
    if (showHouseholdPlace && !inspecting) {
        // Refetches when the household, model.reloadTick or homeRetry changes, so incrementing
        // homeRetry.value from the content triggers a retry. Because the effect sits inside the
        // if, it leaves composition and is cancelled whenever the condition turns false.
        LaunchedEffect(householdId, model.reloadTick, homeRetry.value) {
            homeLoad = loadMeHome { model.fetchMeHome() }
        }
    }
    // Null unless the load finished as Loaded.
    val loadedHome = (homeLoad as? MeHomeLoad.Loaded)?.home
    val homePlace = meHomePlace(loadedHome?.wilayat, loadedHome?.area)
    // The wilayat code is matched to wilayatOptions without regard to case to find its label
    // resource. If nothing matches, the raw code is shown as it stands.
    val wilayatRes = homePlace?.wilayat?.let { code ->
        wilayatOptions.firstOrNull { it.code.equals(code, ignoreCase = true) }?.label
    }
    val wilayatName = if (wilayatRes != null) stringResource(wilayatRes) else homePlace?.wilayat
    val pinSetLine = stringResource(R.string.ob10_pin_set)
    // Prefers a line built from area and wilayat. If there is no place but a home has loaded, it
    // falls back to the label and the pin-set flag; otherwise it is null.
    val placeLine = homePlace?.let { meHomeLine(it.area, wilayatName) }
        ?: loadedHome?.let { meHomeFallbackLine(it.label, it.pinSet, pinSetLine) }
    val addHome = stringResource(R.string.rn_me_add_home)
    val homeFailed = stringResource(R.string.rn_me_home_retry)
    val canEditHome = surface == Surface.Customer && (role == ContextRole.HomeOwner || role == ContextRole.Member)
    val lineKind = meHomeLineKind(homeLoad, placeLine, canEditHome)
    // On household surfaces outside previews the caption follows lineKind. Everywhere else it is
    // the context's display name, dropped when isUnsetHomePhrase accepts it.
    val contextLine = if (!inspecting && showHouseholdPlace) {
        when (lineKind) {
            MeHomeLineKind.Hidden -> null
            MeHomeLineKind.Place -> placeLine
            MeHomeLineKind.AddHome -> addHome
            MeHomeLineKind.Retry -> homeFailed
        }
    } else {
        active?.displayName?.takeUnless { isUnsetHomePhrase(it) }
    }
    // MePhoto supplies the current photo and a picker; in previews the picker call is skipped, so
    // tapping does nothing.
    MePhoto(model) { photo, pickPhoto ->
        meRouteContent(
            me, role, contextLine, showHouseholdPlace, inspecting, placeLine, switchSub, rows, tabs, activeTab,
            model, context, aiOn, nav, surface, lineKind, homeRetry, canEditHome, session, confirm, signingOut,
            confirmAi, homeLoad, photo, { if (!inspecting) pickPhoto() },
        )
    }
}
