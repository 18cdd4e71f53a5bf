package om.tikram.app.design

import androidx.compose.ui.graphics.Color

/** The colours of one category: an accent, a text colour and a container fill. */
class CategoryColors(
    val accent: Color,
    val text: Color,
    val container: Color,
)
