/*
 * Builds an upright Rubik Typeface at one weight from the variable font resource, using the
 * platform font builders that need API 29.
 */
package om.tikram.app.design

import android.content.Context
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Build

import androidx.annotation.RequiresApi

import om.tikram.app.R

/** Builds a Rubik typeface at a fixed weight from the variable font file. */
@RequiresApi(Build.VERSION_CODES.Q)
internal object RubikApi29 {
    fun build(context: Context, weight: Int): Typeface {
        // Weight goes both into the font's metadata and onto the wght axis, so style matching and
        // the drawn glyphs agree.
        val font = Font.Builder(context.resources, R.font.rubik_variable)
            .setWeight(weight)
            .setFontVariationSettings("'wght' $weight")
            .build()
        return Typeface.CustomFallbackBuilder(
            FontFamily.Builder(font).build()
        ).setStyle(FontStyle(weight, FontStyle.FONT_SLANT_UPRIGHT)).build()
    }
}
