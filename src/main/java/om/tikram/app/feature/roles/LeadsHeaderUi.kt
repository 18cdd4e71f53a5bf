package om.tikram.app.feature.roles

import androidx.compose.ui.graphics.ImageBitmap
import om.tikram.app.design.AvatarKind

/** Inputs for the leads header. */
data class LeadsHeaderUi(
    val company: String,
    val who: String,
    val avatar: AvatarKind,
    val bellDot: Boolean = false,
    /** Optional decoded image for the header; `null` when there is none. */
    val photo: ImageBitmap? = null,
)
