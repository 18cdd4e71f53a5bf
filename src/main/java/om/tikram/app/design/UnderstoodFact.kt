package om.tikram.app.design

/**
 * One understood fact shown under the answer. The optional [source] is the
 * fact's source credit; null = no source.
 */
data class UnderstoodFact(val text: String, val source: String? = null)
