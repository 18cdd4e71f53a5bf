/*
 * Turns a job spec and its price cards into the customer diagnosis screen, shown full-screen or
 * inline. It uses the caller's shared ask view or remembers its own. Staff are handed off to the
 * staff send route, and a holding screen shows until both the spec and the card list exist. Once
 * both are present, one price choice drives the labels, history, style and media callbacks, which
 * go as one DiagnosisUiState to DiagnosisScreen or DiagnosisInline. Effects keyed on the spec push
 * category, trade and group into the model and load the household style and home history.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.R
import om.tikram.app.data.model.HistoryPhase
import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.design.PriceMode
import om.tikram.app.design.PriceRangeText
import om.tikram.app.design.carriedServiceFeeBaisa
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.ask.DiagnosisInline
import om.tikram.app.feature.ask.DiagnosisScreen
import om.tikram.app.feature.ask.DiagnosisUiState
import om.tikram.app.feature.ask.HomeHistoryUi
import om.tikram.app.feature.ask.JobStyleUi
import om.tikram.app.feature.ask.loadChatPhoto
import om.tikram.app.feature.ask.loadChatVideo

/**
 * With inline true the compact DiagnosisInline is drawn and no follower is attached; sharedView
 * lets a host pass a view it already remembers, so both forms read the same state.
 */
@Composable
fun DiagnosisRoute(
    model: FlowModel,
    back: () -> Unit,
    go: (String) -> Unit,
    replace: (String) -> Unit,
    sharedView: AskView? = null,
    inline: Boolean = false,
) {
    val view = sharedView ?: rememberAskView(model)
    // Only the full-screen form registers AskFollower with the "ak-diagnosis" key and the replace
    // callback; the inline form skips it.
    if (!inline) AskFollower(model, view, "ak-diagnosis", replace)
    val cards = rememberPriceCards(model, view.specId, view.spec)
    // Staff members get the staff send screen instead of the customer diagnosis.
    if (model.currentHouseholdAccess().isStaff) {
        // The early return means staff never reach the customer state below, so none of it is
        // remembered for them.
        StaffSendRoute(model, view, cards, back, go, replace); return
    }
    val spec = view.spec
    val list = cards.valueOrNull
    // A missing spec or cards not yet loaded (valueOrNull is null) both show the holding screen;
    // retry calls model.retry, and describe opens the composer before going to "ak-describe".
    if (spec == null || list == null) {
        val specRemote = view.specRemote
        val onRetry: () -> Unit = { model.retry() }
        val onDescribe: () -> Unit = { model.composerOpen = true; go("ak-describe") }
        if (inline) InlineAskHolding(specRemote, cards, onRetry, onDescribe)
        else AskHolding(specRemote, cards, onRetry, onDescribe)
        return
    }

    // The single choosing call: plain price vs Kashif vs plan.
    val choice = diagnosisCardChoice(list, spec.route, spec.status)
    // The first card whose mode is "kashif" or "inspect" is the Kashif card, looked up apart from
    // the chosen card.
    val kashif = list.firstOrNull { it.mode == "kashif" || it.mode == "inspect" }
    // The spec's top hypothesis gives the category and the trade/group handed to the model.
    val top = spec.hypotheses.maxByOrNull { it.p }
    val topTrade = top?.trade ?: top?.group
    val categoryId = categoryKey(topTrade)
    LaunchedEffect(categoryId) { model.category = categoryId }
    val categoryLabel = top?.label ?: top?.group ?: ""
    // This effect also sets the category, and it reruns when only the trade or group changes,
    // which the effect above does not.
    LaunchedEffect(categoryId, top?.trade, top?.group) {
        model.category = categoryId
        model.askTrade = top?.trade
        model.askGroup = top?.group
    }

    // Fixed/Plan show the card's total; a Quote shows no total.
    val display = diagnosisDisplayedFixedCard(choice)
    val fixedTotal = display?.totalBaisa
    val fixedPrice = display?.priceBaisa
    val fee = carriedServiceFeeBaisa(display?.serviceFeeBaisa)
    val mode = choice.mode
    val modeLabel = when (mode) {
        PriceMode.Fixed -> stringResource(R.string.akx_mode_fixed)
        PriceMode.Plan -> stringResource(R.string.p0_akx_mode_plan)
        else -> stringResource(R.string.p0_akx_mode_quote)
    }

    // A Quote shows its p20–p80 band only when both bounds are known.
    val quote = choice.quote
    // For example, a Quote with p20 12000 and p80 18000 baisa gives a range of formatOmr(12000) to
    // formatOmr(18000); a Fixed or Plan choice gives null even when a band exists.
    val rangeText = quote?.band?.let { band ->
        val p20 = band.p20Baisa
        val p80 = band.p80Baisa
        if (choice.mode == PriceMode.Quote && p20 != null && p80 != null) {
            PriceRangeText(formatOmr(p20), formatOmr(p80))
        } else null
    }
    // Kept as a var because, without a band, it is filled further down from the card price plus
    // the carried fee.
    var breakdown: String? = rangeText?.let { stringResource(R.string.akx_band, it.lower, it.upper) }
    val kashifTotal = kashif?.totalBaisa

    // Owner, Member or no role may edit the style and use the household history.
    val role = model.activeHouseholdRole()
    // A null role counts as editable, just like Owner and Member.
    val canEdit = role == null || role == HouseholdRole.Owner || role == HouseholdRole.Member
    val ctx = model.backend.contexts.active.collectAsStateWithLifecycle().value
    // hh is set only when there is an active context and the role may edit; every history load and
    // the history UI depend on it.
    val hh = if (ctx != null && canEdit) ctx.householdId else null
    val historyUse = model.historyUse; val historyLoaded = model.historyUseLoaded
    LaunchedEffect(hh) { if (hh != null) model.loadHistoryUse() }
    val topLeaf = spec.symptomCodes.firstOrNull()
    val authKey = model.currentSavedHomesAuthority()
    // historyUse and historyLoaded are keys, so a change in the opt-in state reloads the home
    // history.
    LaunchedEffect(spec.id, spec.homeId, hh, authKey, categoryId, topLeaf, historyUse, historyLoaded) {
        if (hh != null) model.loadHomeHistory(spec.id, hh, categoryId, topLeaf)
    }
    // Keying on spec.id resets the edit flag, draft and damage text when another spec is shown.
    var editing by remember(spec.id) { mutableStateOf(false) }
    var draft by remember(spec.id) { mutableStateOf("") }
    var damage by remember(spec.id) { mutableStateOf("") }
    // Only this spec's history for the active household.
    val brief = model.homeHistory?.takeIf {
        // Drops a history the model still holds for a different spec or household.
        hh != null && it.specId == spec.id && it.householdId == hh
    }
    val historyView = hh?.let {
        HomeHistory.present(it, historyUse, brief)
    }
    // Reseed the draft from the loaded summary unless an edit is open.
    LaunchedEffect(brief?.specId, brief?.summary) {
        // A newly loaded summary replaces the draft only while no edit is open, so typed text is
        // not lost.
        if (!editing) draft = brief?.summary.orEmpty()
    }
    // The history UI exists only for an editable household whose view phase is not Hidden.
    val history = if (historyView != null && historyView.phase != HistoryPhase.Hidden && hh != null) {
        HomeHistoryUi(
            historyView, editing, draft, damage, model.homeHistoryBusy,
            { model.optInHomeHistory(spec.id, hh, damage.takeIf { it.isNotBlank() }) },
            { model.declineHomeHistory(spec.id, hh) },
            { damage = ""; model.continueHomeHistoryEarly(spec.id, hh, null) },
            { v: String -> damage = v },
            {
                // This callback toggles: the first press copies the summary into the draft and
                // opens the edit, and the second press approves the draft and closes it.
                if (editing) {
                    model.approveHomeHistory(spec.id, hh, draft)
                    editing = false
                } else {
                    draft = historyView.summary.orEmpty()
                    editing = true
                }
            },
            { draft = historyView.summary.orEmpty(); editing = false },
            { v: String -> draft = v },
            { model.skipHomeHistory(spec.id, hh) },
            { model.chooseHomeHistoryRevisit(spec.id, hh, true) },
            { model.chooseHomeHistoryRevisit(spec.id, hh, false) },
        )
    } else null
    // Past collecting/routed the style controls are locked.
    val statusLocked = spec.status != null && spec.status != "collecting" && spec.status != "routed"
    var jobOverride by remember(spec.id) { mutableStateOf<StylePreferences?>(null) }
    // Set once a save reports lockedNow, and stays set until the spec changes.
    var locked by remember(spec.id) { mutableStateOf(false) }
    // Load the household default once when it is missing.
    LaunchedEffect(spec.id) { if (model.householdStyle == null) model.loadHouseholdStyle() }
    // The job's override first, then the spec's preferences, then the household default.
    val jobStyle = jobOverride ?: spec.preferences ?: model.householdStyle
    val jobLocked = statusLocked || locked
    // The override is set before the save starts, so the chosen style shows at once.
    val onJobStyle: (StylePreferences) -> Unit = { p ->
        jobOverride = p
        model.saveJobStyle(spec.id, p) { _, lockedNow -> if (lockedNow) locked = true }
    }
    val meterPercent = diagnosisMeterPercent(top?.group, top?.p)
    val overview = diagnosisOverview(problemBrief(spec), categoryLabel)
    val included = choice.bookable?.included ?: emptyList()
    // A Quote shows an empty price label; Fixed and Plan show the card total.
    val priceLabel = if (choice.mode == PriceMode.Quote) "" else formatOmr(fixedTotal)
    val totalLabel = if (fixedTotal != null) stringResource(R.string.akx_all) else null
    // This fallback runs only without a quote band and needs both a price and a carried fee.
    if (breakdown == null) {
        breakdown = if (fixedPrice != null && fee != null) {
            stringResource(R.string.flow_price_sum, formatOmr(fixedPrice), formatOmr(fee))
        } else null
    }
    val warranty = if (display?.warrantyDays != null) stringResource(R.string.akx_guar) else null
    val sendCta = stringResource(R.string.akx_five)
    // Concierge text is shown only when no fixed card is displayed.
    val conciergeText = if (display == null) view.lastConciergeText else null
    val askWords = customerWords(model.typed, view.firstCustomer)
    val messages = view.messages
    // Only media refs this spec registered count as its own photos.
    val historyRows = diagnosisHistory(
        messages, customerWords(model.typed, view.firstCustomer),
        stringResource(R.string.flow_photo_attached),
        { id -> model.questions[id]?.text },
        { id, code -> model.questions[id]?.chips?.firstOrNull { it.code == code }?.label },
        spec.photos.mapTo(HashSet()) { it.mediaId },
        threadScope = model.threadId,
    )
    val historyKey = diagnosisHistoryKey(model.threadId, model.askFromSeq)
    val photoNotes = specPhotoNotes(spec.photos, stringResource(R.string.flow_photo_attached))
    val placeCta = diagnosisPlaceCta(model, spec, topTrade)
    // A credited Kashif card with a known total shows the fee text; any other Kashif card shows
    // the plain label.
    val kashifLabel = when {
        kashif == null -> null
        kashifTotal != null && kashif.credited == true ->
            stringResource(R.string.p0_akx_kashif_fee, formatOmr(kashifTotal))
        else -> stringResource(R.string.p0_akx_kashif_plain)
    }
    // The arguments are positional, so their order must match the DiagnosisUiState constructor.
    val diagnosisState = DiagnosisUiState(
        meterPercent, overview, categoryId, included, mode, modeLabel, priceLabel, totalLabel, breakdown,
        warranty, choice.ready, sendCta, kashif != null, choice.canBook, kashifLabel, placeCta,
        conciergeText, askWords, historyRows, historyKey, photoNotes, rangeText,
    )
    // When the location is ready for the bookable card's spec version, the invite starts and
    // navigates to "mt-invite" on success. With no bookable card the invite is reported
    // unavailable. Otherwise the final job location is refreshed and revealed.
    val inviteAction: () -> Unit = {
        val cardVersion = choice.bookable?.jobSpecVersion
        if (model.locationReadyFor(spec, cardVersion, false)) {
            startDiagnosisInvite(
                model, spec.id, choice,
                onBlocked = { model.refreshAndRevealFinalJobLocation(spec.id, true) },
                onFailure = model::retry,
                onUnavailable = model::reportInviteUnavailable,
            ) { go("mt-invite") }
        } else if (choice.bookable == null) {
            model.reportInviteUnavailable()
        } else {
            model.refreshAndRevealFinalJobLocation(spec.id, true)
        }
    }
    // The same details action serves add-details and the person tap in both forms.
    val detailsAction: () -> Unit = { openDiagnosisDetails(model, go) }
    val kashifAction: () -> Unit = { go("ak-kashif") }
    // With no style from the override, the spec or the household, the style controls are left out.
    val styleUi = jobStyle?.let {
        JobStyleUi(
            it, model.householdStyle, model.styleSaving, canEdit && !jobLocked,
            when {
                !canEdit -> stringResource(R.string.st_readonly)
                jobLocked -> stringResource(R.string.st_locked)
                else -> null
            },
        )
    }
    if (inline) {
        DiagnosisInline(
            diagnosisState, inviteAction, kashifAction, detailsAction, detailsAction, styleUi, onJobStyle,
            {
                // Only saves once the household default has loaded.
                model.householdStyle?.let { onJobStyle(it) }
            },
            history,
        ) { DiagnosisCandidateBoard(model, spec, go, top) }
    } else {
        // historyScroll lives on the model, so it outlasts state remembered in this composition.
        val historyScroll = model.historyScroll
        // Both forms draw DiagnosisCandidateBoard for the same spec and top hypothesis as trailing
        // content.
        DiagnosisScreen(
            diagnosisState, back, inviteAction, kashifAction,
            onAddDetails = detailsAction,
            jobStyle = styleUi,
            onStyleChange = onJobStyle,
            onStyleUseHousehold = {
                // Only saves once the household default has loaded.
                model.householdStyle?.let { onJobStyle(it) }
            },
            history = history,
            loadPhoto = { note -> loadChatPhoto(note) { mediaId -> model.backend.ask.mediaBytes(mediaId) } },
            loadVideo = { note -> loadChatVideo(note) { mediaId -> model.backend.ask.mediaBytes(mediaId) } },
            resolveMediaKind = { id -> model.backend.ask.media(id).kind },
            scrollMemory = historyScroll,
            onPerson = detailsAction,
        ) { DiagnosisCandidateBoard(model, spec, go, top) }
    }
}
