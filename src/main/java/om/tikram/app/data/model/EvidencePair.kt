/*
 * Optional label pairing a before and an after media id.
 */
package om.tikram.app.data.model

data class EvidencePair(val label: String?, val beforeMediaId: String?, val afterMediaId: String?)
