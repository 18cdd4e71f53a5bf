package om.tikram.app.feature.ask

import androidx.compose.ui.text.AnnotatedString
import om.tikram.app.design.OcrRow
import om.tikram.app.design.PhotoPin

/** The photo mock as one immutable frame. */
data class PhotoUiState(
    val photoMeta: String,
    val annotations: List<AnnotatedString>,
    val pins: List<PhotoPin>,
    val measure: String?,
    val nameplate: List<OcrRow>,
    val summary: String,
    val thinking: Boolean = false,
)
