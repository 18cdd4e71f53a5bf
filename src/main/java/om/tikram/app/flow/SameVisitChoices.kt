package om.tikram.app.flow

import om.tikram.app.data.model.LeadSameVisit
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.OfferLineIn
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.model.SameVisitItem
import om.tikram.app.design.SameVisitChoiceUi
import om.tikram.app.design.parseOmrBaisa

/**
 * The same-visit choices carried on a confirm card ([SameVisitItem.listOn]), each marked with
 * whether its id is ticked. Empty for any other card or where [SameVisit] is off.
 */
fun sameVisitChoices(
    card: Message,
    ask: QuestionAsk?,
    language: String,
    ticked: List<String>,
): List<SameVisitChoiceUi> =
    if (ask?.cardCode == "QC.GENERIC.CONFIRM" && SameVisit.shown(language)) {
        SameVisitItem.listOn(card.card).map {
            // A choice shows as ticked when its id is in the ticked list.
            SameVisitChoiceUi(it.id, it.what, it.why, it.benefit, it.id in ticked)
        }
    } else emptyList()

/** Tap toggles; a third pick is declined, at most two stay ticked. */
fun toggledSameVisit(ticked: List<String>, id: String): List<String> =
    when {
        // Unticking always works, even when two are already ticked.
        id in ticked -> ticked - id
        // With two ticked, the same list comes back, so a third tap changes nothing.
        ticked.size >= 2 -> ticked
        else -> ticked + id
    }

/**
 * The rows a tradesman may quote for this visit: only rows with a `what`, and only where
 * [SameVisit] is on.
 */
fun sameVisitLeadRows(extras: List<LeadSameVisit>, language: String): List<LeadSameVisit> =
    if (SameVisit.shown(language)) extras.filter { !it.what.isNullOrBlank() } else emptyList()

/**
 * The rows the tradesman actually priced. A blank cell is a line left off, not zero. A cell
 * that does not pass [offerPriceProblem] is recorded as a problem on that row. A row with no
 * `what` is named by its line code.
 */
fun sameVisitPricing(
    rows: List<LeadSameVisit>,
    prices: Map<String, String>,
): SameVisitPricing {
    val lines = mutableListOf<OfferLineIn>()
    // Keeps problems in row order.
    val problems = LinkedHashMap<String, OfferPriceProblem>()
    for (row in rows) {
        // A missing key and a whitespace-only cell both count as blank.
        val raw = prices[row.id]?.trim().orEmpty()
        if (raw.isEmpty()) continue  // left blank on purpose - an omission, not a zero
        val baisa = parseOmrBaisa(raw)
        // The `!!` below relies on this returning a problem whenever the text did not parse.
        val problem = offerPriceProblem(baisa)
        if (problem != null) problems[row.id] = problem
        else lines += OfferLineIn(
            label = row.what ?: row.lineCode,
            totalBaisa = baisa!!,
            code = row.lineCode,
        )
    }
    return SameVisitPricing(lines, problems)
}

/** The base plus every priced line, or `null` without a base or without lines. */
fun sameVisitTotal(base: Long?, lines: List<OfferLineIn>): Long? =
    base?.takeIf { lines.isNotEmpty() }?.let { b -> b + lines.sumOf { it.totalBaisa } }

/** Whether the base (zero when unknown) plus the priced lines goes above the maximum total. */
fun sameVisitOverMax(base: Long?, lines: List<OfferLineIn>): Boolean {
    if (lines.isEmpty()) return false
    // Unknown base counts as zero. Base 9_000_000 plus lines of 1_500_000 makes 10_500_000, which
    // is over.
    val total = (base ?: 0) + lines.sumOf { it.totalBaisa }
    // Exactly 10_000_000 is still allowed.
    return total > 10_000_000L
}

/** The visit fee to show beside the same-visit rows: only on a diagnosis visit with rows and a positive fee. */
fun sameVisitVisitFee(offer: Offer, rows: List<Pair<String, Long>>): Long? {
    val fee = offer.visitFeeBaisa ?: return null
    // A zero fee is never shown.
    if (offer.kind == "diagnosis_visit" && rows.isNotEmpty() && fee > 0L) return fee
    return null
}

/**
 * True only when the done visit records extras and the language shows same-visit extras.
 */
fun doneVisitSaysExtras(visit: DoneVisitAmounts?, language: String): Boolean =
    visit?.withExtras == true && SameVisit.shown(language)

/** The labelled rows a tradesman stands behind for this visit. */
fun sameVisitOfferRows(offer: Offer, language: String): List<Pair<String, Long>> =
    if (SameVisit.shown(language))
        offer.sameVisitLines.mapNotNull { line ->
            val label = line.label?.trim()?.takeIf { it.isNotEmpty() }
            val baisa = line.baisa
            // A row missing a label or an amount is dropped, not shown as zero.
            if (label != null && baisa != null) label to baisa else null
        }
    else emptyList()
