package om.tikram.app.design

import androidx.compose.ui.graphics.Color

// Other spellings of existing names, as some screens call them: getter forms of the colour
// aliases, and call forms of extensions and extension forms of functions. They live in their
// own file so their JVM names do not clash with the declarations they stand for.

fun getInk(c: TikramColors): Color = c.ink
fun getInk2(c: TikramColors): Color = c.ink2
fun getInk3(c: TikramColors): Color = c.ink3
fun getCardLow(c: TikramColors): Color = c.cardLow

fun categoryColors(colors: TikramColors, key: String): CategoryColors = colors.categoryColors(key)

fun String.bidiIsolate(): String = bidiIsolate(this)
fun String.textReadsRtl(): Boolean = textReadsRtl(this)
fun Long?.formatOmr(): String = formatOmr(this)
fun Int.hypothesisPercentVisible(): Boolean = hypothesisPercentVisible(this)
