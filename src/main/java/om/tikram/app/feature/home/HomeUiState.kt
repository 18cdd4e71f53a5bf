/*
 * Holds the state the home screen renders as one immutable value, where only greetingName, tiles,
 * bayti and context must be supplied and every other field has a default.
 */
package om.tikram.app.feature.home

import androidx.compose.ui.graphics.ImageBitmap
import om.tikram.app.feature.context.ContextUiState
import om.tikram.app.flow.DayPart

/**
 * Null in greetingName, bayti, pinResetLimited, ownProfilePhoto or currentPlaceName means no
 * value; jobsBadge starts at 0 and dayPart at Afternoon.
 */
data class HomeUiState(
    val greetingName: String?,
    val tiles: List<ServiceTile>,
    val bayti: BaytiCard?,
    val requests: List<RequestCard> = emptyList(),
    val liveJobs: Boolean = false,
    val notifications: Boolean = false,
    val jobsBadge: Int = 0,
    val context: ContextUiState,
    val switcherOpen: Boolean = false,
    val baytiOpen: Boolean = false,
    val dayPart: DayPart = DayPart.Afternoon,
    val pinResetLimited: String? = null,
    val pinResetAlert: Boolean = false,
    val pinResetApprovals: List<PinResetApprovalUi> = emptyList(),
    val staffPhoneApprovals: List<StaffPhoneApprovalUi> = emptyList(),
    val ownProfilePhoto: ImageBitmap? = null,
    val currentPlaceName: String? = null,
    val currentPlaceIsBusiness: Boolean = false,
)
