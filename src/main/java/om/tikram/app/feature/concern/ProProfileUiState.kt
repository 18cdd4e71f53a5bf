package om.tikram.app.feature.concern

import om.tikram.app.design.AvatarKind

/**
 * A service pro's read-only profile: name, company and avatar.
 */
data class ProProfileUiState(
    val name: String,
    val company: String,
    val avatar: AvatarKind,
)
