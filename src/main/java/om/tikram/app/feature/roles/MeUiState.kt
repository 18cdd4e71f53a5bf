package om.tikram.app.feature.roles

import om.tikram.app.feature.context.ContextRole

/**
 * Every flag defaults to false except homeSet, which defaults to true. copy() can change one flag
 * and keep the rest.
 */
data class MeUiState(
    val name: String,
    val phone: String?,
    val role: ContextRole,
    val initial: String,
    val context: String?,
    /** Whether the household has an address on file; defaults to true. */
    val homeSet: Boolean = true,
    val switchSub: String,
    val rows: List<MeRow>,
    val tabs: List<RoleTab>,
    val selectedTab: Int,
    val bellDot: Boolean = false,
    val confirmSignOut: Boolean = false,
    /** True while sign-out runs. */
    val signingOut: Boolean = false,
    val confirmAiWithdraw: Boolean = false,
)
