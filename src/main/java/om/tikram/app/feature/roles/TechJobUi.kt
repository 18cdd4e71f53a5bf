package om.tikram.app.feature.roles

/**
 * A visit shaped for display, with its optional drive info and the
 * customer's call-out rules.
 */
data class TechJobUi(
    val jobId: String,
    val jobRef: String,
    val trade: String,
    val title: String,
    val line: String,
    val drive: String? = null,
    val rules: List<TechRule> = emptyList(),
)
