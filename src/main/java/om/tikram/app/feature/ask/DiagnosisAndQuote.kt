/*
 * Lays out the diagnosis screen's body in one fixed order from a single DiagnosisUiState. First
 * come the chat entries, then a zero-height scroll anchor, then an optional specification card,
 * then an optional hypothesis card, and finally the price card. The photo and video loaders and
 * the media-kind resolver are only passed through to the photo composables. The largeFont flag
 * picks between a stacked layout and a side-by-side layout for the hypothesis card. Each card is
 * shown only when the state has something to put in it.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Bubble
import om.tikram.app.design.BodyText
import om.tikram.app.design.EyebrowText
import om.tikram.app.design.PriceCard
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramColors
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.bidiIsolate
import om.tikram.app.design.categoryColors
import om.tikram.app.design.ink
import om.tikram.app.design.ink3
import om.tikram.app.design.hypothesisPercentVisible
import om.tikram.app.design.textReadsRtl

// This part of the diagnosis screen builds its body: the chat history, the job
// photos, the hypothesis figures and the explanation, then the price card.
@Composable
internal fun DiagnosisAndQuote(
    state: DiagnosisUiState,
    specTop: BringIntoViewRequester,
    colors: TikramColors,
    loadPhoto: (suspend (PhotoNote) -> ByteArray?)?,
    loadVideo: (suspend (PhotoNote) -> ByteArray?)?,
    resolveMediaKind: (suspend (String) -> String?)?,
    largeFont: Boolean,
) {
    // The caller's names; with large fonts the figure and the words stack as on a wide window.
    val s = state
    // specTop is attached to a zero-height Spacer placed right after the chat thread, so a
    // bring-into-view request on it scrolls the top of the specification card onto screen, and the
    // spacer takes no space.
    val specCardFocus = specTop
    val c = colors
    val resolveMedia = resolveMediaKind
    // When true, the hypothesis card uses the stacked Column branch; when false, the percent and
    // the explanation share one Row.
    val wide = largeFont
    // Chat thread.
    s.history.forEach { h ->
        if (h.photo != null) DescribePhotoBubble(h.photo, loadPhoto, loadVideo, resolveMedia)
        else if (h.text.isNotBlank()) Bubble(
            text = h.text, me = h.me,
            fromLabel = if (!h.me) chatSpeakerNameResource(h.senderKind)?.let { stringResource(it) } else null,
        )
    }

    // The specification: the worker's words and the captured photos.
    Spacer(
        Modifier
            .height(0.dp)
            .bringIntoViewRequester(specCardFocus),
    )
    // The whole card is skipped when there are neither spoken words nor photos, so an empty card
    // never appears.
    val hasSpecEvidence = s.said != null || s.photos.isNotEmpty()
    if (hasSpecEvidence) {
        TikramCard(padding = 16.dp, spacing = 14.dp) {
            if (s.said != null) {
                EyebrowText(
                    text = stringResource(R.string.vc_fieldLabel),
                    color = c.ink3,
                )
                BodyText(
                    text = s.said,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                )
            }
            // Photos follow the words in list order, each in a box 180dp high clipped to 10dp
            // rounded corners. Only a first photo with no words above it gets zero top padding:
            // with said null and two photos the paddings are 0dp then 10dp, and with said set both
            // are 10dp.
            s.photos.forEachIndexed { idx, jp ->
                val shape = RoundedCornerShape(10.dp)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = if (idx == 0 && s.said == null) 0.dp else 10.dp)
                        .height(180.dp)
                        .clip(shape)
                        .testTag("job-spec-photo"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The still receives the same loadPhoto as the chat bubbles; the video loader
                    // and the media-kind resolver are not passed here.
                    ChatPhotoStill(jp, loadPhoto)
                }
            }
        }
    }

    // The hypothesis: the likelihood percent (when visible) and the explanation.
    val hasPct = hypothesisPercentVisible(s.pct)
    // The card appears when either part has content, and each part is checked again inside, so a
    // card can hold only the percent or only the explanation.
    if (hasPct || s.diagnosis.isNotBlank()) {
        // This local colors is the category palette from categoryColors, and it hides the colors
        // parameter for the rest of the card. colors.text and colors.accent come from the
        // category, while theme colors are read through c.
        val colors = categoryColors(c, s.category)
        TikramCard(padding = 20.dp, spacing = 16.dp, accent = colors.accent) {
            if (wide) {
                // Wide: number and words on their own rows.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (hasPct) Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The figure is s.pct with a percent sign appended, passed through
                        // bidiIsolate; for example, pct 72 yields "72%".
                        TikramText(
                            text = "${s.pct}%".bidiIsolate(),
                            style = TikramType.displaySmall,
                            color = colors.text,
                        )
                        EyebrowText(
                            text = stringResource(R.string.akx_likely),
                            color = c.ink3,
                        )
                    }
                    if (s.diagnosis.isNotBlank()) {
                        val dir =
                            if (s.diagnosis.textReadsRtl()) LayoutDirection.Rtl else LayoutDirection.Ltr
                        // The layout direction is overridden only inside this provider, chosen
                        // from textReadsRtl on the explanation. An explanation that reads
                        // right-to-left therefore lays out right-to-left even when the screen does
                        // not. The percent row above keeps the screen's own direction.
                        CompositionLocalProvider(LocalLayoutDirection provides dir) {
                            TikramText(
                                text = s.diagnosis,
                                style = TikramType.titleLarge,
                                color = c.ink,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("job-spec-explanation"),
                            )
                        }
                    }
                }
            } else Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the row layout, the percent and its label stack centred in a column beside
                // the explanation.
                if (hasPct) Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    TikramText(
                        text = "${s.pct}%".bidiIsolate(),
                        style = TikramType.displaySmall,
                        color = colors.text,
                    )
                    EyebrowText(
                        text = stringResource(R.string.akx_likely),
                        color = c.ink3,
                    )
                }
                // The same per-text direction rule as in the stacked branch applies here.
                if (s.diagnosis.isNotBlank()) {
                    val dir =
                        if (s.diagnosis.textReadsRtl()) LayoutDirection.Rtl else LayoutDirection.Ltr
                    CompositionLocalProvider(LocalLayoutDirection provides dir) {
                        // weight(1f) gives the explanation all the row width left after the
                        // percent column; when there is no percent, it fills the row.
                        TikramText(
                            text = s.diagnosis,
                            style = TikramType.titleLarge,
                            color = c.ink,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("job-spec-explanation"),
                        )
                    }
                }
            }
        }
    }

    // The price card comes last on the page.
    PriceCard(
        mode = s.mode,
        modeLabel = s.modeLabel,
        amount = s.amount,
        unit = s.amountUnit,
        sum = s.sum,
        guarantee = s.guarantee,
        sumRange = s.sumRange,
    )
}
