/*
 * Renders the inspection step of the ask flow from the shared FlowModel and a remembered ask view,
 * choosing one of three screens on each recomposition. With both a spec and a matching card it
 * builds a KashifUiState and wires booking to acceptAndBookKashif; without them, a routed request
 * with concierge text gets a status screen, and anything else gets AskHolding. AskFollower is
 * handed the replace callback before any branch is chosen.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.ask.KashifScreen
import om.tikram.app.feature.ask.KashifUi
import om.tikram.app.feature.ask.KashifUiState

// Shows the kashif (inspection) price card once both the spec and a kashif/inspect card are known;
// otherwise a routed status screen or the holding screen.
@Composable
fun KashifRoute(model: FlowModel, back: () -> Unit, go: (String) -> Unit, replace: (String) -> Unit) {
    val view = rememberAskView(model)
    AskFollower(model, view, current = "ak-kashif", replace = replace)
    val cards = rememberPriceCards(model, view.specId, view.spec)
    val spec = view.spec
    val cardValue = cards.valueOrNull
    // The first card whose mode is "kashif" or "inspect" wins, so list order decides between
    // duplicates.
    val kashifCard = cardValue?.firstOrNull { it.mode == "kashif" || it.mode == "inspect" }
    if (spec == null || kashifCard == null) {
        val cardsReady = cards is Remote.Ready && view.specRemote is Remote.Ready
        // Routed means status "routed" or any non-blank route, so a spec with status "open" and
        // route "x" still qualifies, but only once both remotes are Ready and concierge text is
        // non-blank.
        val routeCoreReady = spec != null &&
            cardsReady &&
            (spec.status == "routed" || !spec.route.isNullOrBlank()) &&
            !view.lastConciergeText.isNullOrBlank()
        if (routeCoreReady) {
            val choice = diagnosisCardChoice(cards = cardValue.orEmpty(), route = spec.route, status = spec.status)
            val bookable = choice.bookable
            val title = stringResource(R.string.akk_title)
            val routeIntro = view.lastConciergeText
            StatusScreen(
                Remote.Loading,
                null,
                true,
                {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The primary button appears only when diagnosisCardChoice found a
                        // bookable card.
                        bookable?.let {
                            PrimaryButton(
                                text = stringResource(R.string.akx_cta),
                                onClick = remember(model, spec, it, go) { { model.bookAfterAcceptance(spec, it, go) } },
                            )
                        }
                        FinalJobLocationSection(model = model, spec = spec, go = go)
                        GhostButton(stringResource(R.string.akk_keep_describing), remember(model, go) { { model.continueSameRequest(go) } })
                    }
                },
                title,
                routeIntro,
            )
        } else {
            // arrived is true when data has loaded but neither a kashif card nor a routed state
            // was found.
            AskHolding(
                specRemote = view.specRemote,
                cards = cards,
                onRetry = remember(model) { { model.retry() } },
                onForward = remember(model, go) { { model.continueSameRequest(go) } },
                arrived = spec != null && cardsReady,
            )
        }
        // Returning here lets the code below treat spec and kashifCard as non-null.
        return
    }
    val priceMessage = view.messages.lastOrNull { it.kind == "price_card" }
    val price = kashifCard.totalBaisa
    val locationReady = model.locationReadyFor(spec, kashifCard.jobSpecVersion, fixedPriceMode = false)
    val state = KashifUiState(
        why = priceMessage?.text
            ?: view.lastConciergeText
            ?: stringResource(R.string.akk_sub),
        hypotheses = meterRows(spec),
        kashif = KashifUi(
            name = kashifCard.title ?: stringResource(R.string.akk_kT),
            kashifCard.included.firstOrNull() ?: "",
            emptyList(),
            fee = price.formatOmr(),
            feeSub = if (kashifCard.credited == true && price != null) stringResource(R.string.akk_feeS) else "",
            "",
            slotSub = kashifCard.included.drop(1).joinToString(" · "),
        ),
        line = stringResource(R.string.akk_line),
        canBook = price != null,
        cta = price?.let { stringResource(R.string.p0_akk_cta, it.formatOmr()) },
    )
    KashifScreen(
        state = state,
        onBack = back,
        onBook = remember(price, locationReady, model, spec, kashifCard, go) {
            { price?.let { model.acceptAndBookKashif(spec, locationReady, kashifCard, it, go) } }
        },
        onPerson = remember(model, go) { { model.continueSameRequest(go) } },
    ) {
        FinalJobLocationSection(model = model, spec = spec, go = go)
        // The pending note shows while the spec has a location gate not yet met for this card's
        // jobSpecVersion.
        if (spec.locationGate != null && !locationReady) {
            BodyText(stringResource(R.string.fl_location_gate_pending))
        }
    }
}
