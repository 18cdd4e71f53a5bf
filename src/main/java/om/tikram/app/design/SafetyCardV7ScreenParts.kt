/*
 * Builds two parts of the compact safety card screen: a header band with a back action, and a
 * rounded, scrollable sheet of numbered steps. The band passes the card's icon, headline and sub
 * text to SafetyBandV7. The steps sheet uses a ScrollState owned by the caller and shades its
 * bottom edge while content lies below. It may also show a breaker board illustration after the
 * first step, then caller-supplied extra content and an urgent button.
 */
package om.tikram.app.design

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.feature.ask.BreakerBoardUi

@Composable
internal fun SafetyCardV7ScreenBand(card: SafetyCardV7, onBack: () -> Unit, collapsed: MutableState<Boolean>) {
    // Reading collapsed.value here makes the band recompose whenever the caller flips that state.
    SafetyBandV7(card.icon, card.headline, card.sub, onBack, stringResource(R.string.sv7_back), compact = true, collapsed = collapsed.value)
}

@Composable
internal fun SafetyCardV7ScreenSteps(colors: TikramColors, scroll: ScrollState, card: SafetyCardV7, extra: (@Composable () -> Unit)?, urgentLabel: String?, onUrgent: (() -> Unit)?, urgentDisclaimer: String?, pinCompactContinue: Boolean, board: BreakerBoardUi?, urgentInSteps: Boolean) {
    // drawWithContent sits before verticalScroll, so the fade is drawn over the fixed viewport and
    // stays at its bottom edge instead of scrolling away with the steps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .background(colors.surfaceContainerLowest)
            .drawWithContent {
                drawContent()
                // Fade the bottom edge while more content can be scrolled into view.
                if (scroll.maxValue > scroll.value) {
                    // At density 2, 24dp is 48px, so a 30px-tall sheet gets a 30px fade starting
                    // at y 0 rather than one drawn above its top.
                    val fadeHeight = 24.dp.toPx().coerceAtMost(size.height)
                    drawRect(
                        brush = Brush.verticalGradient(listOf(Color.Transparent, colors.surfaceContainerLowest), startY = size.height - fadeHeight, endY = size.height),
                        topLeft = Offset(0f, size.height - fadeHeight),
                        size = Size(size.width, fadeHeight),
                    )
                }
            }
            .verticalScroll(scroll)
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        card.steps.forEachIndexed { index, step ->
            SafetyStepRowV7(index + 1, card.steps.size, step, compact = true, capCompactText = pinCompactContinue)
            // The breaker board is shown right after the first step.
            if (index == 0) {
                board?.let { ui -> BreakerBoardIllustration(ui.circuit, ui.label, Modifier.testTag("safety-v7-breaker-board"), ui.count, ui.description) }
            }
        }
        if (extra != null) extra()
        // The urgent button needs all three: the flag, a non-blank label and a handler.
        if (urgentInSteps && !urgentLabel.isNullOrBlank() && onUrgent != null) {
            // Unbounded maxLines lets a long label wrap instead of being cut off.
            TonalButton(urgentLabel, onUrgent, maxLines = Int.MAX_VALUE)
            if (!urgentDisclaimer.isNullOrBlank()) TikramText(urgentDisclaimer, TikramType.bodySmall, color = colors.ink2, textAlign = TextAlign.Center)
        }
    }
}
