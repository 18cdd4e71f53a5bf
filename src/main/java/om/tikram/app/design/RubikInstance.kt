/*
 * Describes a Compose font for Rubik at one weight, loaded synchronously through RubikLoader with
 * the wght variation set to that weight.
 */
package om.tikram.app.design

import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

/**
 * A Rubik font pinned to one weight on the variable `wght` axis, loaded
 * by [RubikLoader].
 */
internal class RubikInstance(override val weight: FontWeight) : AndroidFont(
    loadingStrategy = FontLoadingStrategy.Blocking,
    typefaceLoader = RubikLoader,
    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight))
) {
    override val style = FontStyle.Normal

    /**
     * Equality and hash depend only on weight, so instances built at the same weight compare
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is RubikInstance && other.weight == weight

    override fun hashCode(): Int = weight.hashCode()

    override fun toString(): String = "Rubik(${weight.weight})"
}
