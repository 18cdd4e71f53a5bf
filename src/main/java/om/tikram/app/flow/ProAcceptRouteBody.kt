/*
 * Turns the current lead, the flow model's draft offer fields and the technician roster into one
 * ProAcceptUiState, then draws ProAcceptScreen with callbacks that write edits back into the
 * model. Price, earliest time, same-visit prices, technician and roster readiness are each checked
 * here and combined into canSend, while the send itself goes to proAcceptRouteLambda94. Most
 * callbacks check leadCurrent again before changing the model, so input that arrives after the
 * lead changes is dropped. A LaunchedEffect keyed on the invitation id clears the earlier outcome
 * and may stage a quote.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.LaunchedEffect
import kotlin.math.max
import om.tikram.app.R
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.TechnicianCard
import om.tikram.app.data.model.offerGuaranteeDays
import om.tikram.app.design.formatOmr
import om.tikram.app.design.offerPriceTyping
import om.tikram.app.design.parseOmrBaisa
import om.tikram.app.feature.onboarding.LicenceStatement
import om.tikram.app.feature.pro.ExistingProOfferUi
import om.tikram.app.feature.pro.ProAcceptScreen
import om.tikram.app.feature.pro.ProAcceptUiState
import om.tikram.app.feature.pro.ProTechnicianRosterUiState
import om.tikram.app.feature.pro.SameVisitPriceUi

// Builds the pro accept screen state for one invitation: price, time, licence,
// same-visit rows and the screen callbacks.
@Composable
internal fun proAcceptRouteBody(
    leadCurrent: () -> Boolean,
    invitationId: String,
    model: FlowModel,
    tech: TechnicianCard?,
    technicianSelection: ProTechnicianSelection,
    go: (String) -> Unit,
    expectedContextKey: String,
    expectedAuthGeneration: Long,
    rosterUiState: ProTechnicianRosterUiState,
    back: () -> Unit,
    actionCurrent: () -> Boolean,
    replace: (String) -> Unit,
    rosterRefreshTick: MutableIntState,
    lead: LeadView,
) {
    // Nothing is drawn unless the lead is still current and belongs to the requested invitation,
    // so a stale lead never fills the form.
    if (!leadCurrent() || lead.invitationId != invitationId) return
    // ProAcceptRoute — pro offer.
    val windows = lead.windows
    // Selected window, clamped to the real list so a fresh invite can't carry a stale index.
    val slot = model.proSlot.coerceIn(0, max(windows.size - 1, 0))
    // A diagnosis rule or an own-price lead asks this pro for a price;
    // otherwise they add a note.
    val own = model.proDiagnosisRule != null || leadOffersOwnPrice(lead.mode, lead.priceBaisa)
    // The typed price is parsed only once the field is a finished number.
    val priceComplete = model.proPrice.isNotEmpty() && !model.proPrice.endsWith('.')
    // A value such as "12." counts as unfinished, so it yields a null price and no error while the
    // pro is still typing decimals, whereas "12.5" is parsed.
    val parsedPrice = if (own && priceComplete) parseOmrBaisa(model.proPrice) else null
    // The inner if gives null for fixed-price leads and unfinished input, so no message appears. A
    // parsed price of null still goes to offerPriceProblem, which can report it as Unreadable.
    val priceError = when (if (own && priceComplete) offerPriceProblem(parsedPrice) else null) {
        OfferPriceProblem.Unreadable -> stringResource(R.string.pra_own_price_bad)
        OfferPriceProblem.TooHigh -> stringResource(R.string.pra_own_price_high)
        null -> null
    }
    // Five characters is enough for a full entry such as "09:30". Shorter text produces neither a
    // named window nor an error.
    val timeComplete = model.proTime.length >= 5
    // A single reading of the clock feeds both the earliest-window checks and chosenOfferWindow,
    // so all of them judge against the same instant.
    val nowMs = System.currentTimeMillis()
    // An own-price lead with no caller window: the pro names the earliest slot.
    val namedWindow = if (own && windows.isEmpty() && timeComplete) {
        earliestWindow(nowMs, model.proDay, model.proTime)
    } else {
        null
    }
    // This uses the same guard as namedWindow. A null window means the typed day and time could
    // not be turned into a window, which gets a different message than a window already in the
    // past.
    val timeError = if (own && windows.isEmpty() && timeComplete) {
        when {
            namedWindow == null -> stringResource(R.string.pra_earliest_bad)
            windowIsPast(namedWindow, nowMs) -> stringResource(R.string.pra_earliest_past)
            else -> null
        }
    } else {
        null
    }
    // This is worked out for every lead, but it only affects readiness when the pro sets their own
    // price.
    val chosenWindow = chosenOfferWindow(windows, slot, model.proDay, model.proTime, nowMs)
    val sameVisit = sameVisitLeadRows(lead.sameVisit, model.language)
    val sameVisitPrices = sameVisitPricing(sameVisit, model.proSameVisitPrices)
    // This base feeds the same-visit total and the over-maximum check. Own-price leads use the
    // typed price only when it is valid and above zero, otherwise null. Fixed-price leads use the
    // lead's own price.
    val sameVisitBase = if (own) parsedPrice?.takeIf { priceError == null && it > 0L } else lead.priceBaisa
    val sameVisitHigh = sameVisitOverMax(sameVisitBase, sameVisitPrices.lines)
    // For fixed-price leads, both price and time count as ready at once.
    val priceReady = !own || (parsedPrice != null && parsedPrice > 0L && priceError == null)
    val timeReady = !own || (chosenWindow != null && timeError == null)
    val roster = technicianSelection
    // An id with surrounding spaces, such as " t1", becomes null and leaves the technician not
    // ready. A blank display name blocks sending too.
    val selectedTechnicianIdClean = tech?.let { card -> card.id?.takeIf { it == it.trim() } }
    val selectedTechnicianReady = !selectedTechnicianIdClean.isNullOrBlank() &&
        !tech?.displayName.isNullOrBlank()
    // Every condition must hold at once: an unready roster alone keeps Send disabled, even when
    // the price and time are valid.
    val canSend = selectedTechnicianReady &&
        sameVisitPrices.ok &&
        !sameVisitHigh &&
        priceReady &&
        roster.state == ProTechnicianRosterState.Ready &&
        timeReady

    // The pro's working offer on this lead, if any.
    val active = model.returnedActiveOffer(lead.invitationId)
    // The pair gives the pro's active offer and a flag, shown as detailsDiffer.
    val existing = active?.let { (ao, competing) ->
        val ow = ao.earliestWindow
        // If the timestamp cannot be parsed, the raw string is shown instead of being dropped.
        val validText = ao.validUntil?.let { until ->
            parseInstant(until)?.let { muscatWeekTime(it, model.language) } ?: until
        }
        // Each missing part falls back. A blank technician name shows the card id, and a blank
        // window label shows "start – end" from the raw times.
        ExistingProOfferUi(
            status = ao.status,
            expired = OfferValidity.expired(ao.status, ao.validUntil, System.currentTimeMillis()),
            detailsDiffer = competing,
            price = ao.priceBaisa?.let(::formatOmr),
            technician = ao.technician?.let { card ->
                card.displayName?.takeIf { name -> name.isNotBlank() } ?: card.id
            },
            window = ow?.let { window ->
                windowLabel(window).ifBlank { "${window.startAt} – ${window.endAt}" }
            },
            validUntil = validText,
            note = ao.notes,
            guarantee = ao.guaranteeDays?.let { days ->
                pluralStringResource(R.plurals.pra_guarantee_set, days, days)
            },
        )
    }

    // The lead's price band, shown on own-price leads when both ends are known.
    val band = lead.band
    val low = band?.p20Baisa
    val high = band?.p80Baisa
    // The band appears only on own-price leads where both the p20 and p80 ends are present.
    val bandText = if (own && low != null && high != null) {
        stringResource(R.string.pra_band, formatOmr(low), formatOmr(high))
    } else {
        null
    }

    // Licences this lead's trades require; a missing one blocks the quote.
    val required = model.licenceTrades(lead)
    // If blocksQuote reports that the licence book lacks a required trade, the screen gets a
    // blocking message.
    val licenceBlock = if (LicenceStatement.blocksQuote(required, model.licenceBook())) {
        stringResource(R.string.pra_lic_block)
    } else {
        null
    }
    // With no required trades, the screen gets no licence set-up callback at all.
    val licenceAction = required.takeIf { it.isNotEmpty() }?.let { trades ->
        {
            if (leadCurrent()) {
                // These flags are set before navigating, so the licence flow knows which trades to
                // ask for and that it should return to this offer.
                model.licenceReturnToOffer = true
                model.licenceRequiredTrades = trades
                go("ob-14-licence")
            }
        }
    }
    val nowInstant = rememberMinuteNow()
    // The clamped value is both shown as the offer's validity and passed to send, so the two
    // always agree.
    val validHours = OfferValidity.clamp(model.proValidHours)
    // Keyed on the invitation id, this runs once per invitation rather than on every
    // recomposition.
    LaunchedEffect(lead.invitationId) {
        // An earlier invite's outcome note must not show over this one.
        if (model.proNeedsQuote) {
            model.proNeedsQuote = false
            model.clearOutcome(lead.invitationId)
            // A quote is staged only if this invitation has no active offer yet, using whatever
            // price text is already in the draft.
            if (!model.offers.any { it.invitationId == lead.invitationId && it.active }) {
                model.stageQuoteOnOpen(lead.invitationId, parseOmrBaisa(model.proPrice))
            }
        } else {
            model.clearOutcome(lead.invitationId)
        }
    }
    // Draft text fields are passed through unchanged, while errors and readiness come from the
    // checks above. formScopeKey ties the form to the context, auth generation and invitation
    // together.
    val screenState = ProAcceptUiState(
        symptom = proInviteTitle(lead.title, lead.summary) ?: stringResource(R.string.pri_service_request),
        jobSummary = proJobSummary(lead.proSummary),
        price = formatOmr(lead.priceBaisa),
        youReceive = formatOmr(lead.earningsBaisa),
        commissionPct = commissionPct(lead),
        slots = windows.map { window -> windowLabel(window) },
        selectedSlot = slot,
        technician = tech?.displayName,
        technicianRoster = rosterUiState,
        canChooseTechnician = roster.technicians.size > 1,
        validUntil = muscatWeekTime(OfferValidity.untilMs(nowInstant, validHours), model.language),
        validHours = validHours,
        sending = model.proSending,
        ownPrice = own,
        diagnosisRule = model.proDiagnosisRule,
        priceText = model.proPrice,
        priceError = priceError,
        message = model.proMessage,
        timeText = model.proTime,
        timeError = timeError,
        dayOffset = model.proDay,
        band = bandText,
        canSend = canSend,
        note = model.offerNote(lead.invitationId),
        existingOffer = existing,
        quoteBlocked = licenceBlock,
        feeNotes = directFeeNotes(lead),
        addCardLine = lead.needsCard.takeIf { it }?.let { stringResource(R.string.pay_direct_add_card) },
        guaranteeDays = model.proGuaranteeDays,
        formScopeKey = "$expectedContextKey:$expectedAuthGeneration:${lead.invitationId}",
        technicianSelectionValid = selectedTechnicianReady,
        sameVisit = sameVisit.map { base ->
            SameVisitPriceUi(
                id = base.id,
                what = base.what ?: "",
                benefit = base.benefit,
                priceText = model.proSameVisitPrices[base.id].orEmpty(),
                error = sameVisitPrices.problems[base.id]?.let { problem ->
                    when (problem) {
                        // These lines use the same messages as the main price field, so both
                        // fields report problems in the same words.
                        OfferPriceProblem.Unreadable -> stringResource(R.string.pra_own_price_bad)
                        OfferPriceProblem.TooHigh -> stringResource(R.string.pra_own_price_high)
                    }
                },
            )
        },
        sameVisitTotal = sameVisitTotal(sameVisitBase, sameVisitPrices.lines)?.let(::formatOmr),
        sameVisitTotalError = if (!sameVisitHigh) {
            // With no over-maximum total, there is no error. Otherwise the message depends on
            // whether a diagnosis rule is set.
            null
        } else if (model.proDiagnosisRule != null) {
            stringResource(R.string.sv_visit_total_high)
        } else {
            stringResource(R.string.sv_total_high)
        },
    )
    ProAcceptScreen(
        state = screenState,
        onBack = back,
        onPickWindow = { index ->
            if (leadCurrent()) model.proSlot = index
        },
        onChangeTechnician = {
            if (actionCurrent() && lead.invitationId == invitationId &&
                roster.state == ProTechnicianRosterState.Ready
            ) {
                // Only the index changes here. The tech shown comes in as a parameter, so the new
                // choice appears once the caller recomposes with it.
                model.proTechIndex += 1
            }
        },
        onSend = {
            proAcceptRouteLambda94(
                actionCurrent,
                lead,
                invitationId,
                technicianSelection,
                tech,
                model,
                sameVisit,
                slot,
                expectedContextKey,
                expectedAuthGeneration,
                own,
                validHours,
                back,
                replace,
            )
        },
        onPriceChange = { text ->
            if (leadCurrent()) model.proPrice = offerPriceTyping(text)
        },
        onNoteChange = { text ->
            if (leadCurrent()) model.proMessage = text.take(280)
        },
        onTimeChange = { text ->
            if (leadCurrent()) model.proTime = offerTimeTyping(text)
        },
        onDayChange = { day ->
            if (leadCurrent()) model.proDay = day
        },
        onSetUpLicence = licenceAction,
        onChangeValidHours = { hours ->
            if (leadCurrent()) model.proValidHours = hours
        },
        onOfferNoteChange = { text ->
            proAcceptRouteLambda106(leadCurrent, model, lead, text)
        },
        onSaveNoteAsUsual = {
            if (leadCurrent() && !model.proSending) {
                // Own-price leads save the message field as the usual note. Other leads save this
                // invitation's offer note.
                val draft = if (own) model.proMessage else model.offerNote(lead.invitationId)
                model.saveUsualOfferNote(draft)
            }
        },
        onGuaranteeDaysChange = { days ->
            if (leadCurrent()) model.proGuaranteeDays = offerGuaranteeDays(days)
        },
        onDiagnosisRuleChange = { rule ->
            if (leadCurrent()) model.proDiagnosisRule = rule
        },
        onRetryRoster = {
            if (leadCurrent() && lead.invitationId == invitationId) rosterRefreshTick.intValue += 1
        },
        onSameVisitPriceChange = { id, text ->
            if (leadCurrent() && !model.proSending &&
                sameVisit.any { base -> base.id == id }
            ) {
                // An edit is kept only for an id in this lead's same-visit rows and not while
                // sending, so input from stale rows never enters the price map.
                model.proSameVisitPrices[id] = offerPriceTyping(text)
            }
        },
    )
}
