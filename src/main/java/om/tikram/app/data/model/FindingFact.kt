/*
 * Finding text, confidence score and media id, each possibly null.
 */
package om.tikram.app.data.model

data class FindingFact(val text: String?, val confidence: Double?, val mediaId: String?)
