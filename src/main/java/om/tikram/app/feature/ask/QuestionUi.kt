package om.tikram.app.feature.ask

import om.tikram.app.design.QuestionState
import om.tikram.app.design.SameVisitChoiceUi

/** The resolved UI model of one question slot in the interview. */
data class QuestionUi(
    val id: String,
    val text: String,
    val state: QuestionState,
    val answer: String? = null,
    val why: String? = null,
    val options: List<String> = emptyList(),
    /** Api option code per displayed label. */
    val optionCodes: Map<String, String> = emptyMap(),
    /** Api option code per displayed option, index-aligned with [options]. */
    val optionCodeList: List<String> = emptyList(),
    val answerPending: Boolean = false,
    val answerLocked: Boolean = false,
    /** How the question is answered; "single" by default. */
    val answerMode: String = "single",
    val selectedOptionCodes: Set<String> = emptySet(),
    val closed: Boolean = false,
    val outcomeUnknown: Boolean = false,
    val examples: List<String> = emptyList(),
    val dontKnow: String? = null,
    val sameVisit: List<SameVisitChoiceUi> = emptyList(),
)
