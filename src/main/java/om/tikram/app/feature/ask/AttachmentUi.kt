package om.tikram.app.feature.ask

import androidx.compose.runtime.Immutable

@Immutable // Pure presentation model -- all-public-val, immutable.
data class AttachmentUi(val video: Boolean, val label: String, val detail: String? = null)
