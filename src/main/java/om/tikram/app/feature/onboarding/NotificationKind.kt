package om.tikram.app.feature.onboarding

import androidx.annotation.StringRes
import om.tikram.app.design.IconName

/** One notification kind: its icon, title and subtitle strings, and tint. */
internal class NotificationKind(
    val icon: IconName,
    @StringRes val title: Int,
    @StringRes val sub: Int,
    val tint: String,
)
