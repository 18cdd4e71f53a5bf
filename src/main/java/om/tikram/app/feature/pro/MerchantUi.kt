package om.tikram.app.feature.pro

import androidx.compose.ui.graphics.ImageBitmap
import om.tikram.app.design.AvatarKind

/** Business identity shown for the pro — drives the pro avatar. */
data class MerchantUi(val company: String, val person: String, val roleLabel: String, val avatar: AvatarKind, val photo: ImageBitmap? = null)
