package om.tikram.app.design

/**
 * One OCR output row: the field [label], its recognized [value], and the recognition
 * [confidence].
 */
data class OcrRow(
    val label: String,
    val value: String,
    val confidence: Float,
)
