package om.tikram.app.feature.ask

import om.tikram.app.design.UnderstoodFact

/** Label and facts shown while thinking. */
data class ThinkingUi(val label: String, val facts: List<UnderstoodFact>)
