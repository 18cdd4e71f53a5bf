package om.tikram.app.feature.pay

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import om.tikram.app.R
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink2

/** The scheme marks drawn for a card brand. */
internal enum class CardBrand { Visa, Mastercard, OmanNet, Named, Plain }

/** Resolve a delivered brand string to the mark drawn for it. */
internal fun cardBrandOf(brand: String?): CardBrand = when (brand?.trim()?.lowercase()) {
    "visa" -> CardBrand.Visa
    "mastercard", "mc", "master card" -> CardBrand.Mastercard
    "omannet", "omn", "oman net" -> CardBrand.OmanNet
    // Matching ignores case and surrounding spaces, so a whitespace-only brand trims to "" and
    // also gets the plain card icon.
    null, "" -> CardBrand.Plain
    else -> CardBrand.Named
}

/**
 * Draws a card network's mark: a wordmark for known and named brands, the
 * Mastercard discs, or a plain card icon when no brand is given.
 */
@Composable
internal fun CardBrandMark(brand: String?, modifier: Modifier = Modifier) {
    // Announce the trimmed brand name when there is one.
    val what = brand?.trim().orEmpty()
    Box(
        modifier = modifier.semantics(mergeDescendants = false) {
            // A blank brand sets no description, so the plain icon is not announced with an empty
            // label.
            if (what.isNotEmpty()) contentDescription = what
        },
        contentAlignment = Alignment.Center,
    ) {
        when (cardBrandOf(brand)) {
            CardBrand.Visa -> WordMark(stringResource(R.string.pay_scheme_visa), Color(0xFF1A1F71), italic = true)
            CardBrand.Mastercard -> MastercardMark()
            CardBrand.OmanNet -> WordMark(stringResource(R.string.pay_scheme_omn), LocalTikramColors.current.ink2, italic = false)
            // An unrecognised brand is drawn from the trimmed string as given, keeping its case;
            // only the matching in cardBrandOf lowercases.
            CardBrand.Named -> WordMark(what, LocalTikramColors.current.ink2, italic = false)
            CardBrand.Plain -> TikramIcon(IconName.card, tint = LocalTikramColors.current.ink2, size = 22.dp)
        }
    }
}

@Composable
private fun WordMark(text: String, color: Color, italic: Boolean) = TikramText(
    text = text,
    style = TikramType.labelLarge,
    color = color,
    textAlign = TextAlign.Center,
    maxLines = 1,
    weight = FontWeight.Bold,
    textStyle = LocalTextStyle.current.copy(
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
    ),
    letterSpacing = 8.sp,
)

/** Two overlapping discs sized to the canvas height. */
@Composable
private fun MastercardMark() = Canvas(Modifier.size(width = 36.dp, height = 22.dp)) {
    // Disc centres sit one radius in from each side. At 36×22dp, r = 11dp, so the centres are at x
    // = 11dp and x = 25dp, and the discs overlap by 8dp.
    val r = size.height / 2f
    drawCircle(Color(0xFFEB001B), radius = r, center = Offset(r, r))
    drawCircle(Color(0xFFF79E1B), radius = r, center = Offset(size.width - r, r))
}
