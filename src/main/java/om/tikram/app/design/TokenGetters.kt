package om.tikram.app.design

import androidx.compose.ui.graphics.Color

/** Getter forms of [ink], [ink2], [ink3] and [cardLow]. */
fun getInk(c: TikramColors): Color = c.ink
fun getInk2(c: TikramColors): Color = c.ink2
fun getInk3(c: TikramColors): Color = c.ink3
fun getCardLow(c: TikramColors): Color = c.cardLow
