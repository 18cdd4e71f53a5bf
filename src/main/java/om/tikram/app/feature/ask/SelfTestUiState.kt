package om.tikram.app.feature.ask

import om.tikram.app.design.Hypothesis

/**
 * Everything the self-test surface needs.
 *
 * @property tests Self-test cards.
 * @property hypotheses Ranked hypotheses.
 * @property line Line shown with the tests; may be null.
 * @property thinking True while fetching.
 */
data class SelfTestUiState(
    val tests: List<SelfTestUi>,
    val hypotheses: List<Hypothesis>,
    val line: String?,
    val thinking: Boolean = false,
)
