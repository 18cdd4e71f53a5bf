/*
 * Draws the photo-question screen entirely from one PhotoUiState and holds no state of its own, so
 * every change on screen comes from a new state value. The two callbacks pass straight through:
 * onBack goes to the app bar and onLowConfidence goes to the nameplate OCR grid. A status-bar
 * spacer and the app bar sit above a scrolling column that takes the remaining height. That column
 * holds the photo card, the annotations, the nameplate card and the summary line. The nameplate
 * card picks a stacked or a side-by-side layout depending on isLargeFont().
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.AnnotationList
import om.tikram.app.design.BigPill
import om.tikram.app.design.BodyText
import om.tikram.app.design.CeilingIllustration
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.NameplateIllustration
import om.tikram.app.design.OcrGrid
import om.tikram.app.design.PillKind
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramColors
import om.tikram.app.design.TikramLine
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramTheme
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.isLargeFont
import om.tikram.app.design.statusBarInset

// Photo screen: the ceiling photo with its pins, the annotations, the nameplate readings and the summary.
@Composable
fun PhotoScreen(
    state: PhotoUiState,
    onBack: () -> Unit,
    onLowConfidence: (String) -> Unit,
) {
    // Read once here so the readings lambda below can use colors.ink for its title, whichever
    // layout calls it.
    val colors: TikramColors = TikramTheme.colors
    TikramScreen {
            Column(modifier = Modifier.fillMaxSize()) {
                // Pushes the app bar below the inset that statusBarInset() reports, so the bar
                // starts beneath that area rather than under it.
                Spacer(Modifier.height(statusBarInset()))
                // The badge is rebuilt from state.thinking on each recomposition, so it follows
                // the state with no local flag.
                TikramAppBar(
                    title = stringResource(R.string.akp_title),
                    subtitle = stringResource(R.string.akp_sub),
                    onBack = onBack,
                    aiBadge = {
                        AiMark(thinking = state.thinking)
                    },
                )
                // The weight(1f) gives this column whatever height is left after the spacer and
                // the app bar. That bounded height is what verticalScroll scrolls within, and
                // items inside are spaced 12dp apart.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    TikramCard(contentPadding = 14.dp, radius = 14.dp) {
                        // The same state.photoMeta feeds both the illustration and the muted
                        // caption just below it.
                        CeilingIllustration(
                            pins = state.pins,
                            framed = true,
                            photoMeta = state.photoMeta,
                            measure = state.measure,
                        )
                        BodyText(
                            state.photoMeta,
                            modifier = Modifier.padding(top = 10.dp),
                            muted = true,
                        )
                        // This pill and the note under it come only from fixed string resources,
                        // so they show the same text whatever the state holds.
                        BigPill(
                            text = stringResource(R.string.akp_scrub),
                            modifier = Modifier.padding(top = 8.dp),
                            kind = PillKind.Ok,
                            icon = IconName.eyeOff,
                        )
                        BodyText(
                            stringResource(R.string.akp_scrubS),
                            modifier = Modifier.padding(top = 6.dp),
                            muted = true,
                        )
                    }
                    // Takes state.annotations as given, with no filtering or sorting here.
                    AnnotationList(state.annotations)
                    TikramCard(contentPadding = 16.dp) {
                        // Defined once as a composable lambda so both branches below emit exactly
                        // the same title, note and grid. An edit here changes both layouts.
                        val readings = @Composable {
                            TikramText(stringResource(R.string.akp_np), TikramType.titleMedium, color = colors.ink)
                            BodyText(
                                stringResource(R.string.akp_npS),
                                modifier = Modifier.padding(bottom = 8.dp),
                                small = true,
                                muted = true,
                            )
                            // Whatever String OcrGrid passes is forwarded to onLowConfidence
                            // unchanged.
                            OcrGrid(rows = state.nameplate, onLowConfidence = onLowConfidence)
                        }
                        // When isLargeFont() is true, the 140dp illustration sits above the
                        // readings with 12dp beneath it, instead of taking width beside them.
                        if (isLargeFont()) {
                            NameplateIllustration(
                                step = 100.dp,
                                caption = stringResource(R.string.akp_np),
                                modifier = Modifier
                                    .width(140.dp)
                                    .padding(bottom = 12.dp),
                            )
                            readings()
                        } else {
                            // Side by side, the readings column gets the card width minus the
                            // 140dp illustration and the 14dp gap. The illustration's 40dp top
                            // padding shifts it down beside the top-aligned readings.
                            Row(
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                NameplateIllustration(
                                    step = 100.dp,
                                    caption = stringResource(R.string.akp_np),
                                    modifier = Modifier
                                        .width(140.dp)
                                        .padding(top = 40.dp),
                                )
                                Column(modifier = Modifier.weight(1f)) { readings() }
                            }
                        }
                    }
                    // This is the last item in the scroll, and its 22dp bottom padding leaves
                    // space after it at the end of the scroll.
                    TikramLine(
                        state.summary,
                        modifier = Modifier.padding(top = 16.dp, bottom = 22.dp),
                        bold = true,
                        muted = true,
                    )
                }
            }
        // Emitted inside TikramScreen after the whole column, so it is drawn after the screen
        // content.
        HomeIndicatorMock()
    }
}
