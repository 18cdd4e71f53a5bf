/*
 * Immutable value holding a label, category and integer pct, with was and likelihood defaulting to
 * null.
 */
package om.tikram.app.design

data class Hypothesis(
    val label: String,
    val category: String,
    val pct: Int,
    val was: Int? = null,
    val likelihood: String? = null,
)
