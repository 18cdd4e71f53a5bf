package om.tikram.app.design

import androidx.compose.ui.graphics.Color

/** The colours of one avatar: background, shirt, trim and skin. */
internal class AvatarPalette(val bg: Color, val shirt: Color, val trim: Color, val skin: Color)
