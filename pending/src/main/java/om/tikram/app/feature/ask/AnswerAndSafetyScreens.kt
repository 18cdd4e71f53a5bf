/*
 * Renders the ask feature's two result screens in Compose: an answered view and a safety-routine
 * view, each driven by an immutable state object and callbacks. AnswerScreen lays out a
 * gradient-backed scrolling column with an illustration, optional verdict cards, a call and
 * confirm block, a board and a disclaimer. SafetyScreen takes a card from a local hazard or builds
 * it from the server's title, sub and steps, and may put a shock warning first. It then passes
 * that card to SafetyCardV7Screen with a footer of valve, outside and unresolved prompts. The
 * valveReveal counter and a remembered BringIntoViewRequester scroll the footer question into view
 * one frame after it is composed.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.MicUi
import om.tikram.app.design.SafetyCardV7
import om.tikram.app.design.SafetyCardV7Screen
import om.tikram.app.design.SafetyHazard
import om.tikram.app.design.SafetyStepV7
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.bidiIsolate
import om.tikram.app.design.emberText
import om.tikram.app.design.safetyCardV7
import om.tikram.app.design.serverSafetyCardV7
import om.tikram.app.flow.waterShockLine

enum class AskMode { Text, Voice, Thinking, Answer, Safety }

/**
 * Each cards entry is destructured in AnswerScreen as (howto, ready, verdict). The cards are drawn
 * only when showVerdicts is true, while the foot lines, action label and disclaimer are always
 * shown.
 */
data class AnswerUiState(
    val title: String,
    val cards: List<Triple<String, String, String>>,   // (howto, ready, verdict)
    val footArrive: String,
    val footPrepare: String,
    val actionLabel: String,
    val disclaimer: String,
    val showVerdicts: Boolean,
)

/** Answered state.
 *  [image] optionally replaces the placeholder illustration; null keeps the stub. */
@Composable
fun AnswerScreen(state: AnswerUiState, hero: String, onBack: () -> Unit, onCall: () -> Unit, onDone: () -> Unit, image: Painter? = null, board: BoardData? = null) {
    /**
     * Theme colours from the composition local; the safety gradient, alert surface and disclaimer
     * colour all come from here.
     */
    val c = LocalTikramColors.current
    val safetyBg = Brush.verticalGradient(listOf(c.safetyTop, c.safetyBand, c.safetyBottom))
    /**
     * Modifier order matters here. Because background comes before the inset paddings, the
     * gradient fills behind the system bars while the content stays inside them. Because padding
     * comes after verticalScroll, the 24dp margin scrolls with the content.
     */
    Column(Modifier.fillMaxSize().background(safetyBg).statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp)) {
        // The arrow glyph is made tappable through accessible, with "Back" as its label.
        TikramText("←", TikramType.titleMedium, Modifier.accessible("Back", onClick = onBack))
        // Fixed 220dp box, clipped to 22dp corners, so both the cropped image and the stub take
        // the rounded shape.
        Box(Modifier.fillMaxWidth().padding(top = 16.dp).height(220.dp).clip(RoundedCornerShape(22.dp)), contentAlignment = Alignment.Center) {
            // The image gets a null contentDescription, so it is decorative. With no image the
            // stub shows hero, or the placeholder sentence when hero is blank.
            if (image != null) Image(image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else FilledStub(hero.ifBlank { "Illustration line art is being prepared" }, Modifier.fillMaxSize())
        }
        TikramText(state.title, TikramType.headlineMedium, Modifier.padding(top = 18.dp))
        if (state.showVerdicts) {
            // Only index 1, the second card, gets the ember border, so with fewer than two cards
            // none is highlighted. The semantics description joins the parts, e.g. ("Open tap",
            // "Water flows", "Fine") is read as "Open tap. Water flows. Fine".
            state.cards.forEachIndexed { i, (howto, ready, verdict) ->
                TikramCard(Modifier.fillMaxWidth().padding(top = 14.dp).semantics { this.contentDescription = "$howto. $ready. $verdict" }, radius = 18.dp, borderWidth = 1.5.dp, emberBorder = (i == 1)) {
                    TikramText(howto, TikramType.bodyMedium, Modifier.padding(horizontal = 4.dp))
                    TikramText(ready, TikramType.bodySmall, Modifier.padding(horizontal = 4.dp, vertical = 4.dp))
                    TikramText("→ $verdict", TikramType.titleMedium, Modifier.padding(horizontal = 4.dp))
                }
            }
        }
        TikramText(state.footArrive, TikramType.bodyMedium, Modifier.padding(top = 14.dp))
        TikramText(state.footPrepare, TikramType.bodyMedium, Modifier.padding(top = 6.dp))
        // Alert block on the alert surface with an ember border: a stub, the tappable call label,
        // and HoldToConfirm, which reports completion through onDone.
        TikramCard(Modifier.fillMaxWidth().padding(top = 16.dp), radius = 22.dp, emberBorder = true, background = c.alertCardSurface) {
            FilledStub("Demo safety-red block")
            TikramText(state.actionLabel, TikramType.bodyMedium, Modifier.accessible("Call service provider", onClick = onCall))
            // Transparent background lets the alert card surface show through the hold control.
            HoldToConfirm(onDone, background = Color.Transparent)
        }
        // board is passed through as-is, including null.
        BoardScaffold(board, Modifier.padding(top = 16.dp))
        // Disclaimer is the last item in the scroll, drawn in the alert text colour.
        TikramText(state.disclaimer, TikramType.bodySmall, Modifier.padding(top = 10.dp), c.alertText)
    }
}

/**
 * A step's text paired with an optional picture.
 */
data class SafetyStepUi(val text: String, val image: Painter? = null)

/**
 * Defaults let a state leave out any footer part; in SafetyScreen a null or blank string hides its
 * block, and a blank urgentLabel gives no urgent callback.
 */
data class SafetyUiState(
    val title: String,
    val sub: String,
    val line: String?,
    /** Instruction steps; server cards (no local hazard) are built from them. */
    val steps: List<AnnotatedString> = emptyList(),
    val isUrgent: Boolean = false,
    val backLabel: String = "Go back",
    val callLabel: String? = null,
    val doneLabel: String = "I've done this",
    val footnote: String? = null,
    /** Inline valve question with its yes/no chips. */
    val valveQuestion: String? = null,
    val valveYes: String? = null,
    val valveNo: String? = null,
    /** Outside-the-home line. */
    val outsideLine: String? = null,
    /** When positive, scrolls the valve block into view. */
    val valveReveal: Int = 0,
    val donePending: Boolean = false,
    /** Unresolved-after-safety chooser. */
    val unresolvedPrompt: String? = null,
    val unresolvedChoices: List<String> = emptyList(),
    val urgentLabel: String? = null,
    val urgentDisclaimer: String? = null,
    /** The live per-answer board (null when there is none). */
    val board: BreakerBoardUi? = null,
)
/** The safety routine screen. A local [hazard] picks its built-in card; otherwise the
 *  card is built from [state]. A non-blank urgentLabel enables the urgent action. */
@Composable
fun SafetyScreen(state: SafetyUiState, onBack: () -> Unit, onDone: () -> Unit, onCall: () -> Unit, onPerson: (() -> Unit)? = null, onCamera: () -> Unit, onType: () -> Unit, onMic: () -> Unit, mic: MicUi? = null, onValveYes: () -> Unit = {}, onValveNo: () -> Unit = {}, hazard: om.tikram.app.design.SafetyHazard? = null, onUrgent: () -> Unit = {}, onUnresolved: () -> Unit = {}) {
    // Server cards (no local hazard) use the shared builder; known hazards use
    // their built-in card via safetyCardV7.
    val v7 = if (hazard != null) safetyCardV7(hazard)
             else serverSafetyCardV7(state.title, state.sub, state.steps.map { it.text })
    // With a local hazard, a shock warning line (if any) goes in as the first step.
    val shock = if (hazard != null) waterShockLine(state.steps.map { it.text }) else null
    // The shock line becomes step one, ahead of the hazard card's own steps, e.g. steps [A, B]
    // with shock S give [S, A, B]. Without a hazard, shock is always null, so the server card is
    // used unchanged.
    val card = if (shock != null) SafetyCardV7(v7.icon, v7.headline, v7.sub, listOf(SafetyStepV7(shock)) + v7.steps) else v7
    // Scroll the valve question (or the outside line) into view when valveReveal is set.
    val valveFix = remember { BringIntoViewRequester() }
    // True if either the valve question or the outside line has text, since either one may carry
    // the requester.
    val hasQuestion = !state.valveQuestion.isNullOrBlank() || !state.outsideLine.isNullOrBlank()
    // Keyed on both values, so it reruns when valveReveal changes or a question first appears. A
    // change of valveReveal from 0 to 1 with a question triggers one scroll; while valveReveal
    // stays at 0 there is no scroll.
    LaunchedEffect(state.valveReveal, hasQuestion) {
        if (state.valveReveal > 0 && hasQuestion) {
            // Waits one frame so the footer composed in this pass is laid out and attached to the
            // requester before bringIntoView asks for a scroll.
            withFrameNanos { }
            valveFix.bringIntoView()
        }
    }
    // criticalHazard is true only for Gas or WaterElectric, and false for server cards with no
    // hazard. The urgent callback is passed only when urgentLabel has text.
    SafetyCardV7Screen(
        card = card, onBack = onBack, onCall = onCall, onDone = onDone,
        donePending = state.donePending,
        footer = {
            if (!state.valveQuestion.isNullOrBlank()) {
                // The question card carries the test tag and, whenever it is shown, the scroll
                // requester.
                TikramCard(
                    Modifier.testTag("safety-valve-question").bringIntoViewRequester(valveFix),
                    padding = 16.dp,
                ) {
                    TikramText(bidiIsolate(state.valveQuestion), TikramType.titleMedium)
                    ChipRow(Modifier.padding(top = 10.dp)) {
                        // A missing yes or no label gives a chip with no text; it is still shown.
                        Chip(state.valveYes.orEmpty(), onClick = onValveYes)
                        Chip(state.valveNo.orEmpty(), onClick = onValveNo)
                    }
                }
            }
            if (!state.outsideLine.isNullOrBlank()) {
                TikramText(
                    bidiIsolate(state.outsideLine),
                    TikramType.titleMedium,
                    Modifier.let {
                        // There is one requester, so the outside line takes it only when no valve
                        // question is present; it is never attached to both.
                        if (state.valveQuestion.isNullOrBlank())
                            it.bringIntoViewRequester(valveFix) else it
                    },
                    color = LocalTikramColors.current.emberText,
                )
            }
            if (!state.unresolvedPrompt.isNullOrBlank()) {
                TikramText(
                    bidiIsolate(state.unresolvedPrompt), TikramType.titleMedium,
                    color = LocalTikramColors.current.emberText,
                )
                ChipRow {
                    state.unresolvedChoices.forEach {
                        // Every choice chip calls the same onUnresolved and does not pass the
                        // chosen text.
                        Chip(it, onClick = onUnresolved)
                    }
                }
            }
        },
        urgentLabel = state.urgentLabel,
        urgentDisclaimer = state.urgentDisclaimer,
        onCallPerson = if (!state.urgentLabel.isNullOrBlank()) onUrgent else null,
        criticalHazard = hazard == SafetyHazard.Gas || hazard == SafetyHazard.WaterElectric,
        board = state.board,
    )
}
