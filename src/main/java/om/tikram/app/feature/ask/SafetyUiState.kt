package om.tikram.app.feature.ask

import androidx.compose.ui.text.AnnotatedString

/**
 * Everything the safety stop needs to draw itself: the question and answer,
 * the headline, the self-check steps, an optional breaker board, an optional
 * yes/no valve question, an optional unresolved prompt with its choices, and
 * optional urgent label and disclaimer.
 */
data class SafetyUiState(
    val question: String,
    val answer: String,
    val title: String,
    val sub: String,
    val steps: List<AnnotatedString>,
    val board: BreakerBoardUi?,
    val composerPlaceholder: String,
    val personAvailable: Boolean = false,
    val donePending: Boolean = false,
    val valveQuestion: String? = null,
    val valveYes: String? = null,
    val valveNo: String? = null,
    val valveReveal: Int = 0,
    val outsideLine: String? = null,
    val unresolvedPrompt: String? = null,
    val unresolvedChoices: List<String> = emptyList(),
    val urgentLabel: String? = null,
    val urgentDisclaimer: String? = null,
)
