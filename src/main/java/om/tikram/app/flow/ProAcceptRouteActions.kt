/*
 * Handles a pro accepting a lead. It first checks that the action and invitation are still current
 * and that a technician from a ready roster is chosen, then validates same-visit pricing. It then
 * sends one of three requests through FlowModel: a diagnosis visit, a quote at the pro's own
 * price, or an offer at the lead's price. Each success callback rechecks currency before setting
 * the leads tab to Sent, going back and replacing with the pro leads route.
 */
package om.tikram.app.flow

import om.tikram.app.R
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.LeadSameVisit
import om.tikram.app.data.model.TechnicianCard
import om.tikram.app.data.model.offerGuaranteeDays
import om.tikram.app.design.parseOmrBaisa

internal fun proAcceptRouteLambda94(
    actionCurrent: () -> Boolean,
    lead: LeadView,
    invitationId: String,
    technicianSelection: ProTechnicianSelection,
    tech: TechnicianCard?,
    model: FlowModel,
    sameVisitRows: List<LeadSameVisit>,
    slot: Int,
    expectedContextKey: String,
    expectedAuthGeneration: Long,
    ownPrice: Boolean,
    hours: Int,
    back: () -> Unit,
    replace: (String) -> Unit
) {
    // A stale action, or a lead now bound to another invitation, drops the tap silently.
    if (!actionCurrent() || lead.invitationId != invitationId) {
        return
    }
    // Nothing is sent unless the roster is Ready and the technician has a non-blank id and display
    // name.
    if (technicianSelection.state != ProTechnicianRosterState.Ready ||
        tech == null ||
        tech.id.isBlank() ||
        tech.displayName.isNullOrBlank()
    ) {
        return
    }
    val days = offerGuaranteeDays(model.proGuaranteeDays)
    val sameVisitPricing = sameVisitPricing(sameVisitRows, model.proSameVisitPrices)
    if (!sameVisitPricing.ok) {
        return
    }
    // A diagnosis rule takes precedence over ownPrice; only when it is null does ownPrice choose
    // between a quote and the lead's own price.
    if (model.proDiagnosisRule != null) {
        val chosen = chosenOfferWindow(lead.windows, slot, model.proDay, model.proTime, System.currentTimeMillis())
        // A price that fails to parse, has an offerPriceProblem, or ends in a dot (such as "12.")
        // becomes a null amt, which is still passed on.
        val amt = parseOmrBaisa(model.proPrice)
            ?.takeIf { offerPriceProblem(it) == null && !model.proPrice.endsWith('.') }
        // Same-visit lines are checked against the typed amount here, but against lead.priceBaisa
        // in the default branch.
        if (sameVisitOverMax(amt, sameVisitPricing.lines)) {
            return
        }
        model.sendDiagnosisVisit(
            lead,
            tech.id,
            chosen,
            amt,
            model.proDiagnosisRule,
            model.proMessage,
            days,
            expectedContextKey,
            expectedAuthGeneration,
            actionCurrent,
            sameVisitPricing.lines,
        ) { proAcceptRouteLambda90(actionCurrent, lead, invitationId, model, back, replace) }
    } else if (ownPrice) {
        val chosen = chosenOfferWindow(lead.windows, slot, model.proDay, model.proTime, System.currentTimeMillis())
        val amt = parseOmrBaisa(model.proPrice)
            ?.takeIf { offerPriceProblem(it) == null && !model.proPrice.endsWith('.') }
        if (sameVisitOverMax(amt, sameVisitPricing.lines)) {
            return
        }
        model.sendQuote(
            lead,
            tech.id,
            chosen,
            amt,
            model.proMessage,
            days,
            expectedContextKey,
            expectedAuthGeneration,
            actionCurrent,
            sameVisitPricing.lines,
        ) {
            // Sending completes later, so currency is checked again before navigating.
            if (actionCurrent() && lead.invitationId == invitationId) {
                model.roles.leadsTab = LeadTab.Sent
                back()
                replace("rn-pro-leads")
            }
        }
    } else {
        if (sameVisitOverMax(lead.priceBaisa, sameVisitPricing.lines)) {
            return
        }
        // Uses the window at slot directly, null if the index is out of range, instead of
        // chosenOfferWindow.
        model.sendOffer(
            lead,
            tech.id,
            lead.windows.getOrNull(slot),
            hours,
            model.offerNote(lead.invitationId),
            days,
            expectedContextKey,
            expectedAuthGeneration,
            actionCurrent,
            sameVisitPricing.lines,
        ) {
            if (actionCurrent() && lead.invitationId == invitationId) {
                model.roles.leadsTab = LeadTab.Sent
                back()
                replace("rn-pro-leads")
            }
        }
    }
}

/**
 * Success callback for the diagnosis branch, doing the same steps as the quote and offer
 * callbacks.
 */
private fun proAcceptRouteLambda90(
    actionCurrent: () -> Boolean,
    lead: LeadView,
    invitationId: String,
    model: FlowModel,
    back: () -> Unit,
    replace: (String) -> Unit
) {
    if (actionCurrent() && lead.invitationId == invitationId) {
        model.roles.leadsTab = LeadTab.Sent
        back()
        replace("rn-pro-leads")
    }
}

/**
 * Note edits are dropped once leadCurrent reports false.
 */
internal fun proAcceptRouteLambda106(leadCurrent: () -> Boolean, model: FlowModel, lead: LeadView, it: String) {
    if (leadCurrent()) {
        model.updateOfferNote(lead.invitationId, it)
    }
}

// Maps a privacy preference code to its flag label resource, if there is one.
internal fun privacyFlag(code: String): Int? =
    when (code) {
        "women_at_home" -> R.string.prw_flag_women_msg
        "shoes_off" -> R.string.prw_flag_shoes
        else -> null
    }
