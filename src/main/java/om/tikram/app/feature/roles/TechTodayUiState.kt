/*
 * Immutable state for the Today screen: who is shown, job count, current and next job, pending
 * action and indicator flags.
 */
package om.tikram.app.feature.roles

import androidx.compose.ui.graphics.ImageBitmap
import om.tikram.app.design.AvatarKind

data class TechTodayUiState(
    val name: String?,
    val avatar: AvatarKind = AvatarKind.Suresh,
    val photo: ImageBitmap? = null,
    val jobCount: Int,
    val company: String?,
    val now: TechJobUi?,
    val next: TechJobUi? = null,
    val action: TechTodayAction = TechTodayAction.OpenJob,
    val busy: Boolean = false,
    val bellDot: Boolean = false,
    val todayBadge: Int? = null,
)
