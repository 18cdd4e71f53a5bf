package om.tikram.app.feature.roles

import om.tikram.app.design.IconName

/**
 * A tab with an optional [icon] (app icon set) or [glyph], an optional
 * badge count and dot.
 */
data class RoleTab(
    val label: String,
    val icon: IconName? = null,
    val glyph: RoleGlyph? = null,
    val badge: Int? = null,
    val dot: Boolean = false,
    val enabled: Boolean = true,
)
