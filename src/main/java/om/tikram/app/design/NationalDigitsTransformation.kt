package om.tikram.app.design

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows up to eight national digits formatted by [formatNationalDigits]; the field's value
 * itself stays raw.
 */
object NationalDigitsTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Characters past the eighth are neither shown nor reachable through the offset mapping.
        val raw = text.text.take(8)
        val shown = formatNationalDigits(raw)
        val mapping = object : OffsetMapping {
            // Offsets shift by one glyph past the third digit and by two past the sixth.
            override fun originalToTransformed(offset: Int) =
                ((if (offset <= 5) (if (offset > 2) 1 else 0) else 2) + offset)
                    .coerceIn(0, shown.length)

            // Transformed offset 5 maps back to 4 and 8 maps back to 6, clamped to the kept
            // digits.
            override fun transformedToOriginal(offset: Int) =
                (offset - (if (offset <= 6) (if (offset > 2) 1 else 0) else 2))
                    .coerceIn(0, raw.length)
        }
        return TransformedText(AnnotatedString(shown), mapping)
    }
}
