package om.tikram.app.feature.ask

/** One room in the problem explorer. Leaf = no children. */
data class ProblemNode(
    val id: String,
    val key: String,
    val labels: Map<String, String>,
    val tile: String?,
    val flat: Boolean,
    // Outcome cue such as "gas" or "safety".
    val cue: String?,
    val children: List<ProblemNode>,
    // Optional caution; its presence raises the outcome strictness.
    val danger: String? = null,
    // Optional descriptions; empty when none are given.
    val descriptions: Map<String, String> = emptyMap(),
)
