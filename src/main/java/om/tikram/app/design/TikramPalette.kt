/*
 * Holds the launcher icon's three colors as Compose ARGB values, each with a fully opaque alpha
 * byte.
 */
package om.tikram.app.design

import androidx.compose.ui.graphics.Color

/**
 * Color tokens.
 */
object TikramPalette {

    /** Launcher icon colors. */
    object Launcher {
        val eye = Color(0xFFF2B233)
        val background = Color(0xFF0A7D82)
        val stroke = Color(0xFFFFFFFF)
    }
}
