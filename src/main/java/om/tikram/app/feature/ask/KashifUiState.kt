package om.tikram.app.feature.ask

import om.tikram.app.design.Hypothesis

/** What Kashif shows. */
data class KashifUiState(
    val why: String,
    val hypotheses: List<Hypothesis>,
    val kashif: KashifUi,
    val line: String,
    val canBook: Boolean = true,
    /** Optional call-to-action text; null when there is none. */
    val cta: String? = null,
)
