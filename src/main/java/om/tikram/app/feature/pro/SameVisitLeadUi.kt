/*
 * Immutable value holding an id, a text and a benefit that may be null.
 */
package om.tikram.app.feature.pro

data class SameVisitLeadUi(
    val id: String,
    val what: String,
    val benefit: String?,
)
