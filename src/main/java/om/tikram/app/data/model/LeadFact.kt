/*
 * Holds a text, its source and a confidence, all nullable.
 */
package om.tikram.app.data.model

data class LeadFact(
    val text: String?,
    val source: String?,
    val confidence: Double?,
)
