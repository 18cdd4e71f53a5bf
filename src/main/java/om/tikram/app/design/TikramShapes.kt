/*
 * Defines corner-radius tokens as plain Dp values, with no shape objects built here.
 */
package om.tikram.app.design

import androidx.compose.ui.unit.dp

/**
 * Shape tokens: corner radii.
 */
object TikramShapes {

    val none = 0.dp
    val extraSmall = 4.dp
    val small = 10.dp
    val medium = 16.dp
    val large = 22.dp
    val extraLarge = 28.dp
    /**
     * Exceeds most component heights, so a rounded-corner shape using it gives fully round ends.
     */
    val full = 999.dp

    /** Phone-preview cards. */
    val phoneCorner = 40.dp
    val catTile = 20.dp // category tiles
    val avatar = 16.dp
    val avatarLarge = 30.dp
}
