/*
 * Renders a rounded band row summarising a pro's reviews from one ProReviewsHeader. The rating
 * text is shown as is, while the star row and meter use it parsed as a number. Those three appear
 * only once the pro has at least one review; the counts line always shows.
 */
package om.tikram.app.feature.match

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import om.tikram.app.R
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramType
import om.tikram.app.design.TikramText
import om.tikram.app.design.bandOverlay
import om.tikram.app.design.bidiIsolate
import om.tikram.app.design.counter

// Score strip summarising a pro's rating, review count and jobs in trade.
@Composable
internal fun ScoreStrip(header: ProReviewsHeader, modifier: Modifier = Modifier) {
    val colors = LocalTikramColors.current
    // A rating that does not parse as a number falls back to 0.0, so the stars and meter read
    // empty while the printed number still shows the raw text.
    val average = header.rating.toDoubleOrNull() ?: 0.0
    // Exactly one review takes the singular string; zero and every other count use the plural
    // format with the count filled in.
    val reviews =
        if (header.reviewCount == 1) {
            stringResource(R.string.mtr_review_one)
        } else {
            stringResource(R.string.mtr_reviews_count, header.reviewCount)
        }
    // Null when jobsInTrade is null, so listOfNotNull drops it and the counts line holds only the
    // reviews text.
    val jobs =
        header.jobsInTrade?.let { stringResource(R.string.mtr_jobs_in_trade, it, header.tradeLabel) }
    val counts = listOfNotNull(reviews, jobs).joinToString(" · ")
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .background(colors.bandOverlay, RoundedCornerShape(20.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        // The rating number, then the stars, the counts and the meter.
        // A pro with no reviews yet shows no number.
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (header.reviewCount > 0) {
            TikramText(bidiIsolate(header.rating), TikramType.counter, color = colors.onBand, maxLines = 1)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (header.reviewCount > 0) {
                // roundToInt picks the nearest whole star, so a rating of 4.5 gives 5 and 3.4
                // gives 3; coerceIn then clamps the result to 0 through 5.
                StarRow(rating = average.roundToInt().coerceIn(0, 5), size = 20.dp, emptyTint = colors.onBandMuted)
            }
            TikramText(
                counts,
                TikramType.bodySmall,
                color = colors.onBandMuted,
                fontWeight = FontWeight.Medium,
            )
            if (header.reviewCount > 0) {
                // Scales the average onto 0 to 1, so 4.2 gives 0.84, and clamps ratings above 5 or
                // below 0 to the ends of that range.
                Meter(fraction = (average / 5.0).toFloat().coerceIn(0f, 1f))
            }
        }
    }
}
