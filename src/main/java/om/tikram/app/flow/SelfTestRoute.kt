package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.net.WaitResume
import om.tikram.app.design.formatCountdown
import om.tikram.app.feature.ask.SelfTestKind
import om.tikram.app.feature.ask.SelfTestUi
import om.tikram.app.feature.ask.SelfTestUiState
import om.tikram.app.feature.ask.SelfTestScreen

/** Nudges the shared wait/resume helper to try now, then retries the model. */
internal fun wakeServer(model: FlowModel) {
    WaitResume.shared.tryNow()
    model.retry()
}

/** Whether a card line is the gas valve question, by its text and card code. */
internal fun isValveLine(model: FlowModel, line: CardLine): Boolean {
    // Stored question data wins over the message; the card's "card_code" field is only the
    // fallback when no question is stored for this id.
    val ask = model.questions[line.id]
    val text = ask?.text ?: line.message.text
    val cardCode = ask?.cardCode ?: cardString(line.message.card, "card_code")
    return isGasValveQuestion(text, cardCode)
}

/**
 * Sends a typed answer for a card. On the gas valve card the valve answer is reported too;
 * after a "yes" the returned route is followed unless it is "ak-understand".
 */
internal fun sendQuestionText(
    model: FlowModel,
    lines: List<CardLine>,
    gasSafetyId: String?,
    id: String,
    text: String,
    onFailed: () -> Unit,
    replace: (String) -> Unit,
) {
    val line = lines.firstOrNull { it.id == id }
    if (line != null && isValveLine(model, line)) {
        // A "yes" goes through answer rather than answerText, so onFailed is not used here; the
        // valve report then supplies the next route, and "ak-understand" is never followed.
        if (gasValveYes(model, id, text)) {
            model.answer(id, text)
            model.answerGasValve(true, gasSafetyId) { code ->
                if (code != "ak-understand") replace(code)
            }
        } else {
            model.answerText(id, text, onFailed)
            model.answerGasValve(false, gasSafetyId) {}
        }
    } else model.answerText(id, text, onFailed)
}

/** Whether a typed or selected reply should be treated as "gas is closed". */
internal fun gasValveYes(model: FlowModel, id: String, label: String): Boolean {
    // A reply counts as yes either by its own text or through the code of the chip with that
    // label; no matching chip, or no question, means no.
    if (gasValveIsYes(label)) return true
    val ask = model.questions[id]
    return ask?.chips?.firstOrNull { it.label == label }?.let { gasValveIsYes(it.code) } == true
}

@Composable
fun SelfTestRoute(model: FlowModel, back: () -> Unit, replace: (String) -> Unit) {
    val view = rememberAskView(model)
    AskFollower(model, view, "ak-selftest", replace)

    val resolved = stringResource(R.string.akt_ring_done)
    val tests = cardLines(model, view, selfTests = true).map { line ->
        val q = model.questions[line.id]
        // A card code containing "WATER_METER" makes a meter test; any other card, or one with no
        // question, is a timer, shown as a zero countdown when timerS is absent.
        SelfTestUi(
            line.id,
            if (q?.cardCode?.contains("WATER_METER") == true) {
                SelfTestKind.WaterMeter
            } else {
                SelfTestKind.Timer
            },
            q?.text ?: line.message.text ?: "",
            // A resolved card shows the answer given on it.
            if (line.done) {
                answerForCard(line.message, view.messages, q?.chips ?: emptyList())
            } else {
                null
            },
            q?.whyWeAsk,
            // Open cards offer their chip labels as choices.
            if (line.done) {
                emptyList()
            } else {
                q?.chips?.map { it.label }.orEmpty()
            },
            1f,
            formatCountdown(q?.timerS ?: 0),
            resolved,
        )
    }

    // remember(model) keeps one callback per model, so recomposition does not hand SelfTestScreen
    // a new lambda.
    val onAnswer = remember(model) { { id: String, label: String -> model.answer(id, label) } }

    // The concierge text is withheld whenever turnPending is set.
    SelfTestScreen(
        SelfTestUiState(
            tests,
            meterRows(view.spec),
            view.lastConciergeText.takeIf { !model.turnPending },
            model.turnPending,
        ),
        back,
        onAnswer,
    )
}
